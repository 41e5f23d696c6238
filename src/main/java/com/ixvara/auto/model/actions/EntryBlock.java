/*
 * Holds the script code that names the target entry, defaulting to entry(), and keeps it through
 * JSON save and load; subclasses put it at the front of the code they generate.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;

import org.json.JSONObject;

public abstract class EntryBlock extends AutoBlock {

    private String entrySource = "entry()";

    public EntryBlock() {
    }

    public EntryBlock(String entrySource) {
        this.entrySource = entrySource;
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        // A missing key restores the same default that the field starts with.
        entrySource = blockJson.optString("entrySource", "entry()");
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("entrySource", entrySource);
    }

    public String getEntrySource() {
        return entrySource;
    }

    public EntryBlock setEntrySource(String entrySource) {
        this.entrySource = entrySource;
        return this;
    }
}
