/*
 * Sends chat requests through MementoAPI.GET. request builds the message list from the history
 * plus the new user message and passes the job's code with it. A server-side error is raised as an
 * AiChatException, and a success becomes an AIAnswer.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.AiChatException;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiErrorMessage;
import com.ixvara.ai.AiJob;
import com.ixvara.mementofx.client.MementoAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MementoAIAssistantEndpoint implements IAiAssistantEndpoint {

    /**
     * Model names offered for chat.
     */
    static public final List<String> chatModels = Arrays.asList("gpt-5-nano",
            "gpt-5-mini",
            "gpt-5.2",
            "claude-sonnet-4-5",
            "claude-haiku-4-5");

    /**
     * Decided only by substring: "gpt-5-mini" and "gpt-5-nano" count as free, "gpt-5.2" and
     * "claude-haiku-4-5" do not.
     */
    static public boolean isFreeModel(String model){
        return model.contains("mini") || model.contains("nano");
    }

    @Override
    public AIAnswer request(String model, AiJob job, List<AiChatMessage> history, AiChatMessage userMessage, String system, float temperature, String tools) throws Exception {
        // A new list is built so the caller's history list is never modified by adding the user
        // message.
        List<AiChatMessage> messages = new ArrayList<>();
        if (history != null){
            messages.addAll(history);
        }
        messages.add(userMessage);
        var result = MementoAPI.GET.aiRequest(messages, system, temperature, model, job.getCode(), tools);
        if (result.isHaveError()){
            // The server's error detail and error text are wrapped in an OpenAI-style error record
            // marked "memento".
            throw new AiChatException(new AiErrorMessage(new AiErrorMessage.OpenAiErrorDetails(result.getErrorDetail(),
                    "memento", null, result.getError())));
        }
        return new AIAnswer(result.getAnswer(), result.getToolsCalls(), result.getLeftTokens());
    }
}
