/*
 * Carries the UUID of an entry to select, in a public mutable field.
 */
package com.ixvara.mementofx.events;

public class SelectEntryEvent {
    public String entryUUID;

    public SelectEntryEvent(String entryUUID) {
        this.entryUUID = entryUUID;
    }
}
