/*
 * Contract for a named tool called with an id and JSON arguments.
 */
package com.ixvara.mementofx.ai.tools;

import org.json.JSONObject;

public interface IAIToolFunction {
    Object executeFunction(String id, String name, JSONObject functionArguments);

    String getName();
}
