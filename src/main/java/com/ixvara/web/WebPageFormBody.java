/*
 * Form page body that adds a success string and a label-placement flag to the shared body
 * settings.
 */
package com.ixvara.web;

import java.util.List;

public class WebPageFormBody extends WebPageBodyBase {
    private static final long serialVersionUID = 1L;

    public static final int FIELD_LABEL_ABOVE = 0;
    public static final int FIELD_LABEL_FLOAT = 1;

    public String success;
    /**
     * The int default of 0 gives a new form FIELD_LABEL_ABOVE, and the setter takes other values
     * too.
     */
    public int fieldLabel;

    public WebPageFormBody() {
    }

    public WebPageFormBody(List<Integer> fields) {
        // Replaces the default empty list with the caller's own list.
        this.fields = fields;
    }

    public String getSuccess() {
        return success;
    }

    public WebPageFormBody setSuccess(String success) {
        this.success = success;
        return this;
    }

    public int getFieldLabel() {
        return fieldLabel;
    }

    public WebPageFormBody setFieldLabel(int fieldLabel) {
        this.fieldLabel = fieldLabel;
        return this;
    }
}
