/*
 * Tool "select_sql" runs model-supplied SQL on ShadowDatabase, accepting every row, and returns
 * the rows as a JSON array. Results whose rough token count exceeds the limit are replaced by an
 * error telling the model to suggest another query.
 */
package com.ixvara.mementofx.ai.tools;

import com.ixvara.mementofx.sql.ShadowDatabase;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIToolSelectSQLFunction implements IAIToolFunction {
    private static final Logger log = Logger.getLogger(AIToolSelectSQLFunction.class.getName());
    private static final int LIMIT_SEND_TOKENS = 3000;

    @Override
    public Object executeFunction(String id, String name, JSONObject functionArguments) {
        try {
            List<Map<String, Object>> resultObjects = ShadowDatabase.get().queryObjects( functionArguments.getString("sql"), input -> true);
            String result = new JSONArray(resultObjects).toString();
            // Whitespace and JSON punctuation count as delimiters, so keys and values are what get
            // counted. Example: [{"a":1}] gives the tokens a and 1, a count of 2.
            StringTokenizer tokenizer = new StringTokenizer(result, " \t\n\r\f{}[],:\"");
            if (tokenizer.countTokens() > LIMIT_SEND_TOKENS) {
                return new AIToolFunctionResult(id, "{ \"error\": \"Token limit reached. Suggest the user perform another query." + "\" }");
            }
            return new AIToolFunctionResult(id, result);
        } catch (ShadowDatabase.ShadowDatabaseException e) {
            log.log(Level.WARNING, "execute sql error", e);
            return new AIToolFunctionResult(id, "{ \"error\": " + JSONObject.quote(" " + e.getMessage() + " ") + " }");
        }
    }

    @Override
    public String getName() {
        return "select_sql";
    }
}
