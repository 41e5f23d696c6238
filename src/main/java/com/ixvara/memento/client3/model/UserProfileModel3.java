/*
 * Maps a user profile with chainable setters. The username serves as its identity for equality and
 * hashing, and as the fallback whenever a name is shown.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class UserProfileModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("username")
    private String username;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("email")
    private String email;

    public String getUsername() {
        return username;
    }

    public UserProfileModel3 setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserProfileModel3 setName(String name) {
        this.name = name;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public UserProfileModel3 setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserProfileModel3 setEmail(String email) {
        this.email = email;
        return this;
    }

    /** The full name when known, the login otherwise. */
    public String getDisplayName() {
        return StringUtils.isNotBlank(name) ? name : username;
    }

    /**
     * Shows both only when the name is not blank and differs from the username: name N with
     * username u gives "N (u)". A blank name, or one equal to the username, gives the username
     * alone, which may itself be null.
     */
    public String getDisplayNameFull() {
        return StringUtils.isNotBlank(name) && !name.equals(username) ? name + " (" + username + ")" : username;
    }

    @Override
    public boolean equals(Object o) {
        // Only the username counts, so profiles with different names or emails but the same
        // username are equal; two profiles with a null username are also equal.
        return o instanceof UserProfileModel3 && Objects.equals(username, ((UserProfileModel3) o).username);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(username);
    }

    @Override
    public String toString() {
        // Prints the display name, so a profile shown as text falls back to its username.
        return getDisplayName();
    }
}
