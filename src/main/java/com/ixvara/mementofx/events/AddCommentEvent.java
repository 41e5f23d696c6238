/*
 * Carries a comment together with the id of its library; both are set once in the constructor and
 * only read afterwards.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;

public class AddCommentEvent {
    private final String libraryId;
    private final EntryCommentModel3 comment;

    public AddCommentEvent(String libraryId, EntryCommentModel3 comment) {
        this.libraryId = libraryId;
        this.comment = comment;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public EntryCommentModel3 getComment() {
        return comment;
    }
}
