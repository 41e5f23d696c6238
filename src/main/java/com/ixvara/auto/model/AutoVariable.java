/*
 * Describes a named value that expressions can refer to. className gives its kind: "auto" by
 * default, or "entry" for a record. displayName falls back to the name when unset. AutoRules uses
 * the name for "var" declarations, and JavaScriptCodeBuilder passes the names to each
 * ExpressionTransformer.
 */
package com.ixvara.auto.model;

import java.io.Serializable;

public class AutoVariable implements Serializable {

    public String name;
    public String className;
    public String extra;
    public boolean expand;
    public String displayName;

    public static final String CLASS_AUTO = "auto";
    public static final String CLASS_ENTRY = "entry";


    public AutoVariable(String name, String className, String extra) {
        this.name = name;
        this.className = className;
        this.extra = extra;
    }

    public AutoVariable(String name) {
        this.name = name;
        this.className = CLASS_AUTO;
        this.extra = null;
    }

    public AutoVariable setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getDisplayName() {
        return (displayName == null) ? name : displayName;
    }

    /**
     * Calling equals on the constant keeps a null className from throwing; null simply gives
     * false.
     */
    public boolean isEntry() {
        return CLASS_ENTRY.equals(className);
    }

    public AutoVariable setExpand(boolean expand) {
        this.expand = expand;
        return this;
    }

    public boolean isExpand() {
        return expand;
    }
}
