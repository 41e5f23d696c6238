/*
 * Turns off the single-line and autocomplete options for every subclass by answering false to both
 * checks.
 */
package com.ixvara.mementofx.fields;

/**
 * Base of the string types with a fixed editor (e-mail, phone, URL, password, barcode, rich text,
 * list): single-line and autocomplete are decided by the type, not offered as options.
 */
public abstract class StringFieldAdvController extends StringFieldController {
    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }
}
