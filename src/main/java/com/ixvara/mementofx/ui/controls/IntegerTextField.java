/*
 * Restricts typing to an optional minus followed by digits, and reads the text back as an Integer
 * that saturates on overflow.
 */
package com.ixvara.mementofx.ui.controls;

import atlantafx.base.controls.CustomTextField;

import javafx.scene.control.TextFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Text field that accepts only a whole number, optionally negative.
 */
public class IntegerTextField extends CustomTextField implements INumericTextField {

    public IntegerTextField(String value) {
        // Accepts "" and "-" as steps on the way to a number.
        setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().matches("-?\\d*") ? change : null));
        // The initial text is kept only if it is a complete integer; "-" or "abc" gives an empty
        // field.
        setText(value != null && value.matches("-?\\d+") ? value : "");
    }

    /** Null for an empty field or a lone minus sign. */
    public Integer getIntValue() {
        String text = StringUtils.trimToEmpty(getText());
        if (text.isEmpty() || text.equals("-")) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            // Digits too many for an int saturate: "99999999999" reads as Integer.MAX_VALUE.
            return text.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }

    @Override
    public void inc(double delta) {
        Integer value = getIntValue();
        // Summed as a long so stepping past the int range can't wrap; MAX_VALUE + 1 clamps back to
        // MAX_VALUE. The delta rounds half up: 0.5 steps by 1, -0.5 by 0.
        long next = (value != null ? value : 0) + Math.round(delta);
        setText(String.valueOf(Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, next))));
    }
}
