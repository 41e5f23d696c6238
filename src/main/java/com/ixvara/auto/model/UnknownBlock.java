/*
 * Keeps an unrecognized block as its raw JSON text so it serializes back unchanged, and
 * contributes no script code.
 */
package com.ixvara.auto.model;

import org.json.JSONObject;

public class UnknownBlock extends AutoBlock {

    private String source;

    @Override
    public JSONObject toJSON() {
        return new JSONObject(source);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        // The whole object is stored as text without calling super.parseJSON, so no base fields
        // are read from it.
        this.source = blockJson.toString();
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        return "";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.UNKNOWN;
    }
}
