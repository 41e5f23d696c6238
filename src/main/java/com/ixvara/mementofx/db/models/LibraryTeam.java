/*
 * Keeps a copy of a library's team user names together with the version number read with them. The
 * set is copied when built but returned live.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * User names of a library's team, with the server's team version they were read at.
 */
public class LibraryTeam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> users;
    private final long version;

    public LibraryTeam(Set<String> users, long version) {
        // Later changes to the caller's set do not reach this object.
        this.users = new HashSet<>(users);
        this.version = version;
    }

    public Set<String> getUsers() {
        return users;
    }

    public long getVersion() {
        return version;
    }
}
