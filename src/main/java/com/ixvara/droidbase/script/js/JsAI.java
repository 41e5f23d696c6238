/*
 * Gives scripts an "AI" object that sends prompts to an IJsAIEndpoint. temperature, model and
 * system return this object, so configuration calls can be chained before ask. ask gathers
 * attachment strings, calls the endpoint and wraps the reply in a JsAIResult tied to this object's
 * scope. setEndpoint must be called before any script method, because every method uses the
 * endpoint or its result.
 */
package com.ixvara.droidbase.script.js;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JsAI extends ScriptableObject {
    private IJsAIEndpoint endpoint;
    /**
     * The system prompt starts empty and is reused for every later ask until changed.
     */
    private String system = "";

    public JsAI setEndpoint(IJsAIEndpoint endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    @Override
    public String getClassName() {
        return "AI";
    }

    @JSFunction
    public JsAIResult ask(String message, Object attachment) {
        try {
            List<String> images = new ArrayList<>();
            if (attachment instanceof JSImage) {
                images.add(((JSImage) attachment).uri());
            } else if (attachment instanceof ScriptableList) {
                for (Object a: ((ScriptableList) attachment).getList()) {
                    if (a instanceof JSImage) {
                        images.add(((JSImage) a).uri());
                    } else if (a instanceof String) {
                        images.add((String) a);
                    }
                }
            } else if (attachment instanceof String) {
                images.add((String) attachment);
            }

            JsAIResult result = new JsAIResult(this.endpoint.request(this.system, message, images));
            // Gives the result this object's prototype and parent, so asJson can create arrays and
            // objects in the script's scope.
            ScriptRuntime.setObjectProtoAndParent(result, this);
            return result;
        } catch (Exception ex) {
            // Any failure, including exceptions from the endpoint, becomes a script runtime error
            // that includes the exception's message.
            throw Context.reportRuntimeError("Can't execute ai request: " + ex.getMessage());
        }
    }

    @JSFunction
    public JsAI temperature(double value) {
        // Passed straight to the endpoint, so the setting stays on the endpoint for later
        // requests.
        this.endpoint.setTemperature(value);
        return this;
    }

    @JSFunction
    public JsAI model(String value) {
        this.endpoint.setModel(value);
        return this;
    }

    @JSFunction
    public JsAI system(String value) {
        this.system = value;
        return this;
    }
}
