/*
 * Carries only a library UUID, fixed at construction, and nothing else.
 */
package com.ixvara.mementofx.events;

public class PushEntriesCompleteEvent {
    private final String libUUID;

    public PushEntriesCompleteEvent(String libUUID) {
        this.libUUID = libUUID;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
