/*
 * Holds the name a block's result is stored under and whether it is shared across rules.
 * AutoRule.getGlobalVariables collects only outputs with share set, and AutoRules declares those
 * as top-level JavaScript vars.
 */
package com.ixvara.auto.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AutoBlockOutput implements Serializable {

    public String alias;
    public boolean share;

    public AutoBlockOutput() {
    }

    public AutoBlockOutput(String alias, boolean share) {
        this.alias = alias;
        this.share = share;
    }

    public String getAlias() {
        return alias;
    }

    public AutoBlockOutput setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public boolean isShare() {
        return share;
    }

    public AutoBlockOutput setShare(boolean share) {
        this.share = share;
        return this;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("alias", alias).put("share", share);
    }

    public static AutoBlockOutput fromJSON(JSONObject jsonObject) {
        // optString gives "" for a missing alias and optBoolean gives false, so a missing key
        // never throws.
        return new AutoBlockOutput(jsonObject.optString("alias"),
                jsonObject.optBoolean("share"));
    }
}
