/*
 * Exception for AI chat failures that can carry either a parsed error message or the chat answer
 * that came with the failure.
 */
package com.ixvara.ai;

public class AiChatException extends Exception{

    private AiChatMessage answer;
    private AiErrorMessage error;

    public AiChatException() {
    }

    /**
     * The message is the nested error's message, or an empty string when there is none; a null
     * error would throw here.
     */
    public AiChatException(AiErrorMessage error) {
        super(error.getError() != null ? error.getError().getMessage() : "");
        this.error = error;
    }

    public AiChatException(String message, Throwable cause, AiChatMessage answer) {
        super(message, cause);
        this.answer = answer;
    }

    public AiChatMessage getAnswer() {
        return answer;
    }

    /**
     * Leaves the exception message null; only the answer is kept.
     */
    public AiChatException(AiChatMessage answer) {
        this.answer = answer;
    }

    public AiErrorMessage getError() {
        return error;
    }
}
