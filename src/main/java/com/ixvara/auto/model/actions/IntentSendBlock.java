/*
 * Builds script code that shares a piece of text through the Android SEND action, with data as the
 * plain-text extra; the text is kept in JSON under "data".
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.json.JSONObject;

public class IntentSendBlock extends AutoBlock {

    private String data;

    public IntentSendBlock() {
    }

    public IntentSendBlock(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public IntentSendBlock setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        // data goes through the inherited expression helper with the transformer rather than into
        // a quoted literal, while the action, MIME type and extra key are fixed literals.
        return "intent('android.intent.action.SEND').mimeType('text/plain').extra('android.intent.extra.TEXT', " + expression(data, transformer) + ").send();";
    }

    @Override
    public JSONObject toJSON() {
       return super.toJSON().put("data", data);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        data = blockJson.optString("data");
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.INTENT_SEND;
    }
}
