/*
 * Holds one access token as Gson maps it to and from JSON. createDefault builds a read-only token
 * over every library and leaves its id empty.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An API access token: access is a bit set (1 read, 2 write, 4 delete, 8 create) over the listed
 * libraries ("all" for every library). A token without id is created by the server.
 */
public class AccessToken3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("access")
    private int access;
    @SerializedName("libs")
    private List<String> libraries = new ArrayList<>();

    /**
     * Access 1 alone grants read only; a token for both read and write would carry 1 | 2 = 3.
     */
    public static AccessToken3 createDefault() {
        AccessToken3 token = new AccessToken3();
        token.access = 1;
        token.libraries.add("all");
        return token;
    }

    public String getId() {
        return id;
    }

    public int getAccess() {
        return access;
    }

    /**
     * Replaces the whole bit set rather than adding bits to it.
     */
    public void setAccess(int access) {
        this.access = access;
    }

    /**
     * Returns the live list, so adding or removing library names changes this token itself.
     */
    public List<String> getLibraries() {
        return libraries;
    }
}
