/*
 * An immutable message that carries only a library UUID, set at construction.
 */
package com.ixvara.mementofx.events;

public class ChangeReportsEvent {
    private final String libUUID;

    public ChangeReportsEvent(String libUUID) {
        this.libUUID = libUUID;
    }

    public String getLibUUID() {
        return libUUID;
    }
}
