/*
 * Passes the mask unchanged to the AtlantaFX mask field, giving the masked table cell a named type
 * to create.
 */
package com.ixvara.mementofx.ui.controls;

import atlantafx.base.controls.MaskTextField;

/**
 * Single-line text field whose input follows a mask (9 digit, A letter, other mask characters
 * typed as they stand).
 */
public class MaskedTextField extends MaskTextField {

    public MaskedTextField(String mask) {
        super(mask);
    }
}
