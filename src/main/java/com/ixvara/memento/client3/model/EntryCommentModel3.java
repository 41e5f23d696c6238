/*
 * Plain Gson mapping of a single comment, with no behavior of its own; each field travels under
 * the name given in its SerializedName annotation.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A comment on an entry, or on the library itself when entryId is "root".
 */
public class EntryCommentModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    public long id;
    @SerializedName("entry")
    public String entryId;
    @SerializedName("author")
    public String author;
    @SerializedName("message")
    public String message;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("edit_time")
    public long editTime;
}
