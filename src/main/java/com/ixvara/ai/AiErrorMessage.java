/*
 * Wraps the details of a failed AI call in immutable objects shaped like the error JSON. Only the
 * message has a getter, so type, param and code are stored but cannot be read through this class.
 */
package com.ixvara.ai;

import java.io.Serializable;

/**
 * An error reply of the AI service, in the usual {"error": {...}} form.
 */
public class AiErrorMessage implements Serializable {
    private final OpenAiErrorDetails error;

    public AiErrorMessage(OpenAiErrorDetails error) {
        this.error = error;
    }

    public OpenAiErrorDetails getError() {
        return error;
    }

    public static class OpenAiErrorDetails implements Serializable {
        private final String message;
        private final String type;
        private final String param;
        private final String code;

        public OpenAiErrorDetails(String message, String type, String param, String code) {
            this.message = message;
            this.type = type;
            this.param = param;
            this.code = code;
        }

        public String getMessage() {
            return message;
        }
    }
}
