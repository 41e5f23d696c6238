/*
 * Gson mapping of one field template with a deletion flag; the template UUID is what push and pull
 * use to match fields.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A library field as stored and synced: its UUID and its template as JSON.
 */
public class FieldTemplateModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("uuid")
    public String mTemplateUUID;
    @SerializedName("json")
    public String mJsonModel;
    /**
     * Boxed but set to false by the field initializer, so a template read without a deleted key
     * counts as not deleted.
     */
    @SerializedName("deleted")
    public Boolean mDeleted = false;

    public FieldTemplateModel3() {
    }

    public FieldTemplateModel3(String templateUUID, String jsonModel) {
        mTemplateUUID = templateUUID;
        mJsonModel = jsonModel;
    }
}
