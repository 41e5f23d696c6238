/*
 * Describes an email step: generateJavaScript emits one email().send call with
 * defaultEmailConfig() followed by the recipient, subject and body, each passed through
 * expression(). The three fields round-trip through toJSON and parseJSON, where a missing key
 * reads back as an empty string.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.json.JSONObject;

public class EmailBlock extends AutoBlock {

    private String subject;
    private String body;
    private String to;

    public EmailBlock() {}

    /**
     * Parameters come in the same order as the send arguments: recipient, subject, body.
     */
    public EmailBlock(String to, String subject, String body) {
        this.subject = subject;
        this.body = body;
        this.to = to;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        // With to, subject and body transformed to A, B and C the script is email().send(
        // defaultEmailConfig() , A, B, C);.
        return "email().send( defaultEmailConfig() , "
                + expression(to, transformer) + ", "
                + expression(subject, transformer) + ", "
                + expression(body, transformer)
                + ");";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.EMAIL;
    }

    @Override
    public JSONObject toJSON() {
        // org.json drops any field that is null, so an unset field is absent from the JSON.
        return super.toJSON()
                .put("subject", subject)
                .put("body", body)
                .put("to", to);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        this.subject = blockJson.optString("subject");
        this.body = blockJson.optString("body");
        this.to = blockJson.optString("to");
    }

    public String getSubject() {
        return subject;
    }

    public EmailBlock setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public EmailBlock setBody(String body) {
        this.body = body;
        return this;
    }

    public String getTo() {
        return to;
    }

    public EmailBlock setTo(String to) {
        this.to = to;
        return this;
    }
}
