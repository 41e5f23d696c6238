/*
 * Keeps each library's comments in memory, keyed by library UUID, through the singleton GET. The
 * first read of a library loads its comments from the database, sorted newest first. Reads return
 * a filtered copy. add writes through to the database first and then updates the kept list.
 * refresh drops one library and init drops all, so the next read loads again.
 */
package com.ixvara.mementofx.cache;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Each library's stored comments, newest first, read from the database once and then kept.
 */
public enum LibrariesCommentsCache {
    GET;

    /**
     * Lists are CopyOnWriteArrayList, so add can change a list while another thread streams it in
     * getLibraryComments.
     */
    private final Map<String, List<EntryCommentModel3>> cache = new ConcurrentHashMap<>();

    public void init() {
        cache.clear();
    }

    /**
     * Comments marked "%deleted%" are left out.
     */
    public List<EntryCommentModel3> getLibraryComments(String libUUID) {
        // A new ArrayList is returned on each call, so callers may change it without touching the
        // kept list.
        return cache.computeIfAbsent(libUUID, this::load).stream().filter(c -> !"%deleted%".equals(c.message))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private List<EntryCommentModel3> load(String libUUID) {
        List<EntryCommentModel3> comments = new ArrayList<>(Database.DB.getLibraryComments(libUUID).values());
        // Sorted by createTime, newest first. The sort is stable, so equal times keep the order of
        // the stored values.
        comments.sort(Comparator.comparingLong((EntryCommentModel3 c) -> c.createTime).reversed());
        return new CopyOnWriteArrayList<>(comments);
    }

    /**
     * Stores a comment just sent and puts it first.
     */
    public void add(String libUUID, EntryCommentModel3 comment) {
        // Stored and committed before the cache is touched, so a later reload also finds the
        // comment.
        Database.DB.getLibraryComments(libUUID).put(comment.id, comment);
        Database.DB.commit();
        // When the library was not yet kept, load here already reads the comment just stored.
        // Matching ids are removed before the comment is put at index 0 so that it is not listed
        // twice.
        List<EntryCommentModel3> comments = cache.computeIfAbsent(libUUID, this::load);
        comments.removeIf(c -> c.id == comment.id);
        comments.add(0, comment);
    }

    /**
     * Drops the kept list, so the next read sees the stored comments.
     */
    public void refresh(String libUUID) {
        cache.remove(libUUID);
    }
}
