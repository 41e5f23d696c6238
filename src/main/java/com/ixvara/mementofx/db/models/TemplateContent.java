package com.ixvara.mementofx.db.models;

import com.google.gson.annotations.SerializedName;

/**
 * A field template's own settings value, tied to the field and to its owner template.
 */
public class TemplateContent extends FieldContent {
    @SerializedName("fid")
    private String fieldUUID;

    @SerializedName("oid")
    private String ownerUUID;

    public String getFieldUUID() {
        return fieldUUID;
    }

    public void setFieldUUID(String fieldUUID) {
        this.fieldUUID = fieldUUID;
    }

    public String getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(String ownerUUID) {
        this.ownerUUID = ownerUUID;
    }
}
