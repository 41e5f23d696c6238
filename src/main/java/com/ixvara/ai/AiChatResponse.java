/*
 * Serializable response holding an id and the list of chat choices.
 */
package com.ixvara.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AiChatResponse implements Serializable {
    String id;
    List<AiChatChoice> choices = new ArrayList<>();

    public String getId() {
        return id;
    }

    public List<AiChatChoice> getChoices() {
        return choices;
    }

    /**
     * Returns the message of the last choice, or null when the list is empty.
     */
    public AiChatMessage getLastChatMessage(){
        return choices.size() > 0 ? choices.get(choices.size() -1).message : null;
    }
}
