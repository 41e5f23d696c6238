/*
 * Single-choice property item that lists a no-unit sentinel followed by every NumberUnits
 * constant, each with a localized title. It also offers a binding that tells when the custom unit
 * is chosen.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.NumberUnits;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Unit of measure of a number field. The first choice ("none") is not a NumberUnits value and
 * stands for no unit.
 */
public class UnitMeasurePropertyItem extends SingleChoiceFieldPropertyItem {

    /**
     * Sentinel choice for no unit. A null starting value is replaced by it, so the starting value
     * always matches an item in the list.
     */
    private static final Object NO_UNIT = "";

    public UnitMeasurePropertyItem(NumberUnits value, Consumer<Object> saver) {
        super("unit", Object.class, value != null ? value : NO_UNIT, saver, createItems(),
                TextUtils.creteStringConverter(UnitMeasurePropertyItem::unitTitle));
    }

    private static ObservableList<Object> createItems() {
        ObservableList<Object> items = FXCollections.observableArrayList(NO_UNIT);
        items.addAll(Arrays.asList(NumberUnits.values()));
        return items;
    }

    private static String unitTitle(Object o) {
        if (o instanceof NumberUnits unit) {
            // Keys use the constant's name lowercased with Locale.ROOT, so they do not change with
            // the default locale; every unit other than the custom one adds its symbol in
            // parentheses.
            return unit == NumberUnits.CUSTOM ? CommonStrings.getString("unit.custom")
                    : CommonStrings.getString("unit." + unit.name().toLowerCase(Locale.ROOT)) + " (" + unit.getUnit() + ")";
        }
        return CommonStrings.getString("none");
    }

    /**
     * True while the custom unit is chosen.
     */
    public BooleanBinding isSelectedCustomUnitProperty() {
        // The value's observable is the binding's only dependency, so the item must expose one, or
        // Optional.get throws; each call returns a new binding.
        return Bindings.createBooleanBinding(() -> getValue() == NumberUnits.CUSTOM, getObservableValue().get());
    }
}
