/*
 * Restricts typing to a signed decimal shape built from the default locale's separators, and
 * converts between text and numbers through the supplied format. setNumberValue writes formatted
 * text, getDoubleValue parses it back, and inc goes through both.
 */
package com.ixvara.mementofx.ui.controls;

import atlantafx.base.controls.CustomTextField;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.scene.control.TextFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Text field for a decimal number written in the given format's locale: digits, one decimal
 * separator, grouping separators and a leading minus.
 */
public class DoubleTextField extends CustomTextField implements INumericTextField {
    private final NumberFormat format;

    public DoubleTextField(Number value, NumberFormat format) {
        this.format = format;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        String decimal = java.util.regex.Pattern.quote(String.valueOf(symbols.getDecimalSeparator()));
        String grouping = java.util.regex.Pattern.quote(String.valueOf(symbols.getGroupingSeparator()));
        // Example: with '.' as the decimal and ',' as the grouping separator, "-1,234.5", "-" and
        // "" match, while "1.2.3" and "1-2" do not; grouping characters may appear anywhere in the
        // integer part.
        String pattern = "-?[\\d" + grouping + "]*(" + decimal + "\\d*)?";
        // Checks the whole text the edit would produce and rejects the edit by returning null, so
        // partial input such as "-" stays allowed.
        setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().matches(pattern) ? change : null));
        setNumberValue(value);
    }

    public void setNumberValue(Number value) {
        setText(value != null ? format.format(value) : "");
    }

    /** Null when the field holds no number. */
    public Double getDoubleValue() {
        String text = StringUtils.trimToEmpty(getText());
        if (text.isEmpty()) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        // Parses from the start and stops at the first character the format can't use; returns
        // null when nothing at the start parses.
        Number number = format.parse(text, position);
        return number != null ? number.doubleValue() : null;
    }

    /** 0 when the field holds no number. */
    public double getDoubleValuePrimitive() {
        Double value = getDoubleValue();
        return value != null ? value : 0;
    }

    @Override
    public void inc(double delta) {
        // An empty field counts as 0, so inc(1) on it writes the formatted value 1.
        setNumberValue(getDoubleValuePrimitive() + delta);
    }
}
