/*
 * Bundles a library UUID, a LibraryRightModel3 and a long time value. All three are final and set
 * once in the constructor, so the event cannot change after it is created.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.LibraryRightModel3;

public class PullEntriesEvent {
    private final String libUUID;
    private final LibraryRightModel3 right;
    private final long lastCommentTime;

    public PullEntriesEvent(String libUUID, LibraryRightModel3 right, long lastCommentTime) {
        this.libUUID = libUUID;
        this.right = right;
        this.lastCommentTime = lastCommentTime;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public LibraryRightModel3 getRight() {
        return right;
    }

    public long getLastCommentTime() {
        return lastCommentTime;
    }
}
