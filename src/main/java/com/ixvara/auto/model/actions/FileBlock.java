/*
 * Adds a file name to a block and stores it under "fileName" in JSON; validation fails while the
 * name is null or empty, and only then are the inherited checks run.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoRules;

import org.json.JSONObject;

public abstract class FileBlock extends AutoBlock {

    private String fileName;

    public FileBlock() {
    }

    public FileBlock(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        // optString with no default gives "" for a missing key, which validate then rejects.
        fileName = blockJson.optString("fileName");
    }

    @Override
    public JSONObject toJSON() {
        // org.json drops a key whose value is null, so a block with no name saves without
        // "fileName".
        return super.toJSON().put("fileName", fileName);
    }

    @Override
    public String validate(AutoRules rules) {
        if ((fileName == null) || (fileName.isEmpty())) {
            return "auto_validate_file_name_must_not_be_empty";
        }

        return super.validate(rules);
    }
}
