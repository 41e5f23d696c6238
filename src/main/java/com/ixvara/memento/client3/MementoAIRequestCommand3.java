/*
 * Sends an authorized POST command named "ai_request2" with no query parameters, whose request
 * body is the whole MementoAIRequestAttr serialized to JSON by Gson. The server's reply is read
 * into MementoAIRequestResult, which takes the answer, any tool calls and the token and request
 * counters from the body only when the base result reports no error. AIToolsCall and
 * AIToolsFunction are the Gson targets for each tool call entry.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoAIRequestCommand3 extends MementoCommandWithAuthorizeBase<MementoAIRequestCommand3.MementoAIRequestResult> {

    public static class MementoAIRequestAttr implements Serializable {
        public String system;
        public List<AiChatMessage> messages;
        public float temperature;
        public String model;
        public String jobType;
        public String tools;

        public MementoAIRequestAttr() {}

        public MementoAIRequestAttr(String system, List<AiChatMessage> messages, float temperature, String model, String jobType, String tools) {
            this.system = system; this.messages = messages; this.temperature = temperature; this.model = model;
            this.jobType = jobType; this.tools = tools;
        }
    }

    public MementoAIRequestCommand3(String session, MementoAIRequestAttr attr) {
        super(session);
        this.attr = attr;
    }
    private final MementoAIRequestAttr attr;

    @Override
    public String getCommandName() {
        return "ai_request2";
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected MementoAIRequestResult createResultInstance() {
        return new MementoAIRequestResult();
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    protected int getReadTimeout() {
        // 1000 * 90 = 90000, larger than the 60000 used by the pull command.
        return 1000 * 90;
    }

    @Override
    protected void writeOutput(StringWriter writer) throws JSONException {
        // A new Gson with default settings leaves null fields out of the output, so an unset model
        // or tools sends no key at all.
        writer.append(new Gson().toJson(attr));
    }

    public static class MementoAIRequestResult extends MementoResultBase3  {
        private String answer;
        private List<AIToolsCall> tools_calls;
        private int limit, tokens;
        private long left_tokens;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // On an error reply every field keeps its Java default: answer and tools_calls stay
            // null and limit stays 0, not -1.
            if(isHaveError()) return;
            // A missing "answer" yields a single space rather than null.
            answer = body.optString("answer", " ");
            // tools_calls is null when the key is absent, so getToolsCalls callers must check for
            // null; a "tools_calls" value that is not an array makes getJSONArray throw
            // JSONException.
            tools_calls = body.has("tools_calls") ? new Gson().fromJson(body.getJSONArray("tools_calls").toString(),
                    new TypeToken<ArrayList<AIToolsCall>>(){}.getType()) : null;
            // -1 when the server doesn't report the remaining request count
            limit = body.optInt("memento_ai_requests_remaining", -1);
            tokens = body.optInt("tokens", 0);
            left_tokens = body.optLong("left_tokens", 0);
        }

        public int getLimit() {
            return limit;
        }

        public int getTokens() {
            return tokens;
        }

        public long getLeftTokens(){
            return left_tokens;
        }

        public String getAnswer() {
            return answer;
        }

        public List<AIToolsCall> getToolsCalls() {
            return tools_calls;
        }
    }

    /**
     * Gson fills id, type and function by matching JSON keys to these exact field names.
     */
    public static class AIToolsCall implements Serializable{
        public String id, type;
        public AIToolsFunction function;
    }

    public static class AIToolsFunction implements Serializable{
        public String name, arguments;
    }

}
