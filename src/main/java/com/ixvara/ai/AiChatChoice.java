/*
 * Pairs a chat response choice's position with the message it carries.
 */
package com.ixvara.ai;

import java.io.Serializable;

/**
 * One answer choice of a chat response.
 */
public class AiChatChoice implements Serializable {
    int index;
    AiChatMessage message;
}
