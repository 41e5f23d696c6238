/*
 * Generates a single message(...) call from a stored message and keeps that message in JSON under
 * "message"; the text is set only by the constructor or by parseJSON.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.json.JSONObject;

public class MessageBlock extends AutoBlock {

    private String message;

    public MessageBlock() {
    }

    public MessageBlock(String message) {
        this.message = message;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("message", message);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);

        // A missing key gives an empty string rather than null.
        message = blockJson.optString("message");
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        // The message goes through the inherited expression helper instead of into a quoted
        // literal, and the statement ends with a semicolon.
        return "message(" + expression(message, transformer)  + ");";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.MESSAGE;
    }

    public String getMessage() {
        return message;
    }
}
