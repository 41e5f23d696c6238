/*
 * Holds every part a field value can have, and Gson stores and reads it under the short keys set
 * below. Refs are the only mutable collection: the copy constructor and setRefs take their own
 * list, and getRefs returns the live one. Subclasses such as TemplateContent add keys of their
 * own.
 */
package com.ixvara.mementofx.db.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of one field, stored as JSON under the short keys below: text, integer, real, linked
 * entry UUIDs and the attributes JSON. Each field type uses the parts it needs.
 */
public class FieldContent {
    /**
     * Stored JSON depends on these keys; renaming one loses that part when older content is read.
     */
    @SerializedName("s")
    private String stringContent;

    @SerializedName("i")
    private Integer intContent;

    @SerializedName("r")
    private Double realContent;

    @SerializedName("refs")
    private List<String> refs;

    @SerializedName("attr")
    private String attr;

    public FieldContent() {
    }

    /**
     * Strings and boxed numbers are immutable and can be shared; only the refs list needs its own
     * copy.
     */
    protected FieldContent(FieldContent c) {
        this.stringContent = c.stringContent;
        this.intContent = c.intContent;
        this.realContent = c.realContent;
        this.refs = c.refs != null ? new ArrayList<>(c.refs) : null;
        this.attr = c.attr;
    }

    /**
     * Always a plain FieldContent, built through the copy constructor.
     */
    public FieldContent copy() {
        return new FieldContent(this);
    }

    public String getStringContent() {
        return stringContent;
    }

    public void setStringContent(String stringContent) {
        this.stringContent = stringContent;
    }

    public Integer getIntContent() {
        return intContent;
    }

    public void setIntContent(Integer intContent) {
        this.intContent = intContent;
    }

    public Double getRealContent() {
        return realContent;
    }

    public void setRealContent(Double realContent) {
        this.realContent = realContent;
    }

    /**
     * Null when the field links to nothing.
     */
    public List<String> getRefs() {
        return refs;
    }

    /**
     * Later changes to the caller's list do not reach this content.
     */
    public void setRefs(List<String> refs) {
        this.refs = refs != null ? new ArrayList<>(refs) : null;
    }

    /**
     * Creates the list on first use; the same UUID can be added twice.
     */
    public void addRef(String uuid) {
        if (refs == null) {
            refs = new ArrayList<>();
        }
        refs.add(uuid);
    }

    /**
     * Removes only the first match and can leave an empty list rather than null.
     */
    public void removeRef(String uuid) {
        if (refs != null) {
            refs.remove(uuid);
        }
    }

    /**
     * Back to null, the state for a field that links to nothing.
     */
    public void clearRef() {
        refs = null;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }
}
