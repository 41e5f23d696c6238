/*
 * Pairs a tool call id with the JSON text returned for it.
 */
package com.ixvara.mementofx.ai.tools;

public class AIToolFunctionResult {
    public String id;
    public String result;

    public AIToolFunctionResult(String id, String result) {
        this.id = id;
        this.result = result;
    }
}
