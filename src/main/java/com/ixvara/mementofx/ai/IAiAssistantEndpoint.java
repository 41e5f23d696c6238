/*
 * Abstraction over an AI chat backend. request sends the history and a new user message with a
 * system text, temperature and optional tools, and returns an AIAnswer with the reply text, any
 * tool calls and the remaining token count.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiJob;
import com.ixvara.memento.client3.MementoAIRequestCommand3;

import java.util.List;

public interface IAiAssistantEndpoint {
    class AIAnswer {
        public String answer;
        public List<MementoAIRequestCommand3.AIToolsCall> tools_calls;
        public long leftTokens;

        public AIAnswer(String answer, List<MementoAIRequestCommand3.AIToolsCall> tools_calls,  long leftTokens){
            this.answer = answer;
            this.tools_calls = tools_calls;
            this.leftTokens = leftTokens;
        }
    }
    AIAnswer request(String model, AiJob job, List<AiChatMessage> history, AiChatMessage userMessage,
                          String system, float temperature, String tools) throws Exception;
}
