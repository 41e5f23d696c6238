/*
 * Keeps the error code and detail taken from a reply, or an error set directly when the reply was
 * not JSON.
 */
package com.ixvara.memento.client.results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply of a cloud command. A reply holding "error" is an error reply; subclasses read their
 * own values from the body only when there is no error.
 */
public class MementoResultBase {
    private String error;
    private String errorDetail;

    public void setBody(JSONObject body) throws JSONException {
        error = body.has("error") ? body.optString("error") : null;
        // An absent detail stays null, and getErrorDetail then falls back to the code, e.g.
        // "http_502".
        errorDetail = body.optString("error_detail", null);
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isHaveError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public String getErrorDetail() {
        return errorDetail != null ? errorDetail : error;
    }
}
