/*
 * Carries a changed comment and its library's id, and applies that change by id to a list of
 * comments.
 */
package com.ixvara.mementofx.events;

import com.ixvara.memento.client3.model.EntryCommentModel3;

import java.util.List;
import java.util.Objects;

public class ChangeCommentEvent {
    private final String libraryId;
    private final EntryCommentModel3 comment;

    public ChangeCommentEvent(String libraryId, EntryCommentModel3 comment) {
        this.libraryId = libraryId;
        this.comment = comment;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public EntryCommentModel3 getComment() {
        return comment;
    }

    /**
     * Replaces the comment with the same id, so observable lists fire an update for it; a comment
     * marked "%deleted%" is removed instead.
     */
    public void update(List<EntryCommentModel3> comments) {
        // Every comment with a matching id is replaced, not just the first; ids are compared with
        // Objects.equals, so a null id matches null.
        for (int i = 0; i < comments.size(); i++) {
            if (Objects.equals(comments.get(i).id, comment.id)) {
                comments.set(i, comment);
            }
        }
        // A deletion first replaces the matching comments and then removes them, so an observable
        // list reports both changes.
        comments.removeIf(c -> Objects.equals(c.id, comment.id) && "%deleted%".equals(comment.message));
    }
}
