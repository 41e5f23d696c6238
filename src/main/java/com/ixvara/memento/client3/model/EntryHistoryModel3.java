/*
 * Plain Gson mapping of one history record, with the revision's full EntryModel3 nested under
 * entry.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One saved revision of an entry: who pushed it, when, and the entry as it was then.
 */
public class EntryHistoryModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public long id;
    /**
     * Names the entry this revision belongs to; entry holds that entry's state at the time.
     */
    @SerializedName("entry_id")
    public String entryId;
    @SerializedName("author")
    public String author;
    @SerializedName("time")
    public long time;
    @SerializedName("entry")
    public EntryModel3 entry;
}
