/*
 * Tool "display_sql" first runs the requested SQL against ShadowDatabase to check that it works,
 * discarding the rows. On success it echoes the SQL back as an assistant chat message. On any
 * exception it returns a JSON error result for the same call id.
 */
package com.ixvara.mementofx.ai.tools;

import com.ixvara.ai.AiChatMessage;
import com.ixvara.mementofx.ai.ui.AIChatMessageModel;
import com.ixvara.mementofx.sql.ShadowDatabase;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIToolDisplaySQLFunction implements IAIToolFunction {
    private static final Logger log = Logger.getLogger(AIToolDisplaySQLFunction.class.getName());

    @Override
    public Object executeFunction(String id, String name, JSONObject functionArguments) {
        String sql = functionArguments.getString("sql");
        try {
            ShadowDatabase.get().querySQLEntries( sql);
            return new AiChatMessage("assistant", AIChatMessageModel.SQL_PREFIX + sql, null, null); //display back as message
        } catch (Exception e) {
            log.log(Level.WARNING, "execute sql error", e);
            // The message is padded with spaces and passed through JSONObject.quote, so the error
            // text is a valid JSON string.
            return new AIToolFunctionResult(id, "{ \"error\": " + JSONObject.quote(" " + e.getMessage() + " ") + " }");
        }
    }

    @Override
    public String getName() {
        return "display_sql";
    }
}
