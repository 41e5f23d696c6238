/*
 * Holds AI assistant settings as a serializable map from string keys to instructions, each
 * carrying only a system message.
 */
package com.ixvara.mementofx.ai;

import java.io.Serializable;
import java.util.HashMap;

public record AiAssistantSettings(HashMap<String, AiJobInstruction> instructions) implements Serializable {
    static private final long serialVersionUID = 3234437842082292164L;

    public record AiJobInstruction(String systemMessage) implements Serializable {
        static private final long serialVersionUID = -6357286336042725398L;
    }
}
