/*
 * Read-only mapping of a user group whose identity is its id alone.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserGroupModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // The title is ignored, so two groups with the same id are equal even under different
        // titles, and hashCode follows the id to match.
        return o instanceof UserGroupModel3 && ((UserGroupModel3) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
