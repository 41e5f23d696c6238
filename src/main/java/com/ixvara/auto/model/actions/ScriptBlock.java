/*
 * Holds script code and copies it into the generated script unchanged, followed by a newline; the
 * code round-trips through JSON under "script".
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.json.JSONObject;

public class ScriptBlock extends AutoBlock {

    private String script;

    public ScriptBlock() {
    }

    public ScriptBlock(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public ScriptBlock setScript(String script) {
        this.script = script;
        return this;
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        script = blockJson.optString("script");
    }

    @Override
    public JSONObject toJSON() {
       return super.toJSON().put("script", script);
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        // Unlike the text fields of the other blocks, the script is not passed through the
        // expression helper, and the newline separates it from the next block's code.
        return script + "\n";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.SCRIPT;
    }
}
