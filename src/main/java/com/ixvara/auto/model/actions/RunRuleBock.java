/*
 * Stores a rule as text and emits it verbatim as one statement, adding ";" and a newline; the text
 * is kept in JSON under "rule".
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.json.JSONObject;

public class RunRuleBock extends AutoBlock {

    private String rule;

    public RunRuleBock() {
    }

    public RunRuleBock(String rule) {
        this.rule = rule;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        // No expression helper is used, so the text lands in the script exactly as stored, and the
        // newline puts the next block's code on its own line.
        return rule + ";\n";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.RUN_RULE;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("rule", rule);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        rule = blockJson.optString("rule");
    }
}
