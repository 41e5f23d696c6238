/*
 * Read-only mapping of a libraries group: its fields are private and have getters but no setters,
 * so their values come from deserialization.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LibrariesGroupModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("owner")
    private String owner;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getOwner() {
        return owner;
    }
}
