/*
 * Pairs each selectable display unit with a javax.measure Unit, and CUSTOM pairs with null.
 * getSafe turns a stored constant name back into a constant without ever throwing.
 */
package com.ixvara.units;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Units a number field can show its value in. CUSTOM has no unit: the field's own text is shown.
 */
public enum NumberUnits {
    MILLIMETER(SI.MILLIMETER), CENTIMETER(SI.CENTIMETER), METER(SI.METER), KILOMETER(SI.KILOMETER),
    INCH(NonSI.INCH), FOOT(NonSI.FOOT), YARD(NonSI.YARD), MILE(NonSI.MILE), NAUTICAL_MILE(NonSI.NAUTICAL_MILE),
    GRAM(SI.GRAM), KILOGRAM(SI.KILOGRAM), METRIC_TON(NonSI.METRIC_TON), OUNCE(NonSI.OUNCE), POUND(NonSI.POUND),
    LITER(NonSI.LITER), CUBIC_METER(SI.CUBIC_METRE), GALLON_US(NonSI.GALLON_LIQUID_US), GALLON_UK(NonSI.GALLON_UK),
    SQUARE_METER(SI.SQUARE_METRE), HECTARE(NonSI.HECTARE),
    CELSIUS(SI.CELSIUS), FAHRENHEIT(NonSI.FAHRENHEIT), KELVIN(SI.KELVIN),
    SECOND(SI.SECOND), MINUTE(NonSI.MINUTE), HOUR(NonSI.HOUR), DAY(NonSI.DAY), WEEK(NonSI.WEEK),
    METERS_PER_SECOND(SI.METERS_PER_SECOND), KILOMETERS_PER_HOUR(NonSI.KILOMETERS_PER_HOUR), MILES_PER_HOUR(NonSI.MILES_PER_HOUR), KNOT(NonSI.KNOT),
    BIT(SI.BIT), BYTE(NonSI.BYTE),
    JOULE(SI.JOULE), WATT(SI.WATT), VOLT(SI.VOLT), AMPERE(SI.AMPERE), PASCAL(SI.PASCAL), BAR(NonSI.BAR),
    PERCENT(NonSI.PERCENT), DEGREE_ANGLE(NonSI.DEGREE_ANGLE),
    /**
     * CUSTOM's getUnit returns null, so callers must check for it before converting a value with
     * the unit.
     */
    CUSTOM(null);

    /**
     * The wildcard type lets units of different quantities, such as length, mass and time, share
     * one field.
     */
    private final Unit<?> unit;

    NumberUnits(Unit<?> unit) {
        this.unit = unit;
    }

    public Unit<?> getUnit() {
        return unit;
    }

    /**
     * A stored name that is no longer a constant gives CUSTOM, so the value still shows.
     */
    public static NumberUnits getSafe(String name) {
        // valueOf matches the exact constant name: getSafe("METER") gives METER. getSafe("meter")
        // throws IllegalArgumentException inside valueOf and gives CUSTOM. getSafe(null) throws
        // NullPointerException inside valueOf and also gives CUSTOM. Renaming a constant therefore
        // makes values stored under the old name fall back to CUSTOM.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return CUSTOM;
        }
    }
}
