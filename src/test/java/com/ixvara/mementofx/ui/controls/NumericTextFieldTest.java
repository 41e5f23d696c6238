/*
 * Checks IntegerTextField and DoubleTextField outside any scene, once the FX toolkit runs: edits
 * that contain a letter are refused whole, an initial text that is not a number leaves the field
 * empty, text with no number reads as null, and inc steps the value.
 */
package com.ixvara.mementofx.ui.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.NumberFormat;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NumericTextFieldTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @Test
    void integerFieldRefusesLettersAndSteps() {
        IntegerTextField field = new IntegerTextField("12");
        field.appendText("a");
        // Both edits carry a letter and are dropped, leaving "12"; appending "3" then gives 123.
        field.insertText(0, "x");
        assertEquals("12", field.getText());
        field.appendText("3");
        assertEquals(123, field.getIntValue());
        assertEquals("", new IntegerTextField("4b").getText());

        field.setText("-");
        assertNull(field.getIntValue());
        // From "-", whose value is null, inc(-2) gives -2, so stepping starts from 0.
        field.inc(-2);
        assertEquals(-2, field.getIntValue());
    }

    @Test
    void doubleFieldRefusesLettersAndReadsItsFormat() {
        NumberFormat format = NumberFormat.getInstance();
        DoubleTextField field = new DoubleTextField(1.5, format);
        field.appendText("e");
        // The expected text comes from the same default-locale format, so the check holds whatever
        // the decimal separator.
        assertEquals(format.format(1.5), field.getText());
        assertEquals(1.5, field.getDoubleValue());
        field.inc(1);
        assertEquals(2.5, field.getDoubleValuePrimitive());
        field.setText("");
        assertNull(field.getDoubleValue());
        // Empty text gives a null boxed value but 0 from the primitive getter.
        assertEquals(0, field.getDoubleValuePrimitive());
    }
}
