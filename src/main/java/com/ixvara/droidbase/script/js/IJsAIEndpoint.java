/*
 * Defines the AI backend that JsAI calls. request sends a system prompt, a user message and
 * attachment strings, and returns the reply text. setTemperature and setModel configure later
 * requests.
 */
package com.ixvara.droidbase.script.js;

import java.util.List;

public interface IJsAIEndpoint {
    String request(String system, String message, List<String> attachments) throws Exception;
    void setTemperature(double temp);
    void setModel(String model);
}
