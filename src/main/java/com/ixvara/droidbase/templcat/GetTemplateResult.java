/*
 * Parses the server reply for one template. After the base class handles the body, an error-free
 * reply must hold a string body.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.results.MementoResultBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One catalog template: its body is the JSON of the library structure it creates.
 */
public class GetTemplateResult extends MementoResultBase {
    private String templateBody;

    @Override
    public void setBody(JSONObject body) throws JSONException {
        super.setBody(body);
        if (isHaveError()) return;
        // getString throws JSONException when the body key is missing.
        templateBody = body.getString("body");
    }

    public String getTemplateBody() {
        return templateBody;
    }
}
