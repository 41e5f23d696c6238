/*
 * Carries a single message string, fixed at construction, with nothing else attached.
 */
package com.ixvara.mementofx.events;

public class ShowNotificationEvent {
    private final String message;

    public ShowNotificationEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
