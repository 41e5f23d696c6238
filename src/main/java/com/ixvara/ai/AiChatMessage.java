/*
 * The constructors chain down to the four-argument one, so any field a shorter constructor omits
 * stays null. tool_call_id and attachments have no constructor argument and are set afterwards
 * through their setters.
 */
package com.ixvara.ai;

import com.ixvara.memento.client3.MementoAIRequestCommand3;

import java.io.Serializable;
import java.util.List;

/**
 * One message of an AI chat ("system", "user", "assistant" or "tool"). Field names are the JSON
 * keys sent to the server; tool_call_id links a tool reply to the model's call.
 */
public class AiChatMessage implements Serializable {
    public String role;
    public String content;
    public String name;
    public List<MementoAIRequestCommand3.AIToolsCall> tool_calls;
    public String tool_call_id;
    /**
     * Null unless setAttachments is called.
     */
    public List<AiAttachment> attachments;

    public AiChatMessage(String role, String content) {
        this(role, content, null);
    }

    public AiChatMessage(String role, String content, String name) {
        this(role, content, name, null);
    }

    public AiChatMessage(String role, String content, String name, List<MementoAIRequestCommand3.AIToolsCall> toolCalls) {
        this.role = role;
        this.content = content;
        this.name = name;
        this.tool_calls = toolCalls;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns this, so a tool reply can be built and tagged with its call id in one expression.
     */
    public AiChatMessage setToolCallId(String toolCallId) {
        this.tool_call_id = toolCallId;
        return this;
    }

    public void setAttachments(List<AiAttachment> attachments) {
        this.attachments = attachments;
    }
}
