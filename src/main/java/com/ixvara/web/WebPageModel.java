/*
 * One web page record holding id, path, name, page type, a body string, publication status, visit
 * counters and access rules. All fields are public, and most have setters that return this for
 * chaining.
 */
package com.ixvara.web;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class WebPageModel implements Serializable {

    /**
     * status, type and auth are plain ints compared against these constants, and nothing here
     * limits them to those values.
     */
    public static final int STATUS_UNPUBLISHED = 0;
    public static final int STATUS_PUBLISHED = 1;
    public static final int STATUS_DELETED = 2;

    public static final int TYPE_FORM = 0;
    public static final int TYPE_VIEW = 1;

    public static final int AUTH_NONE = 0;
    public static final int AUTH_PASS = 1;
    public static final int AUTH_USER = 2;
    public static final int AUTH_LIBRARY = 3;

    public String id;
    public String path;
    public String name;
    /**
     * Defaults to 0, which is TYPE_FORM.
     */
    public int type;
    public String body;
    /**
     * Defaults to 0, so a new page starts as STATUS_UNPUBLISHED.
     */
    public int status;
    /**
     * lastVisit and visits have getters but no setters, so they change only through direct field
     * access.
     */
    public long lastVisit;
    public long visits;
    /**
     * Unlike type and status, auth starts at AUTH_LIBRARY (3) rather than at 0, which is
     * AUTH_NONE.
     */
    public int auth = AUTH_LIBRARY;
    public String pass;
    /**
     * A HashSet, so adding the same user twice keeps a single entry. setUsers swaps in the
     * caller's set.
     */
    public Set<String> users = new HashSet<>();

    public String getId() {
        return id;
    }

    public WebPageModel setId(String id) {
        this.id = id;
        return this;
    }

    public String getPath() {
        return path;
    }

    public WebPageModel setPath(String path) {
        this.path = path;
        return this;
    }

    public String getName() {
        return name;
    }

    public WebPageModel setName(String name) {
        this.name = name;
        return this;
    }

    public int getType() {
        return type;
    }

    public WebPageModel setType(int type) {
        this.type = type;
        return this;
    }

    public String getBody() {
        return body;
    }

    public WebPageModel setBody(String body) {
        this.body = body;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public WebPageModel setStatus(int status) {
        this.status = status;
        return this;
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public long getVisits() {
        return visits;
    }

    public int getAuth() {
        return auth;
    }

    public WebPageModel setAuth(int auth) {
        this.auth = auth;
        return this;
    }

    public String getPass() {
        return pass;
    }

    public WebPageModel setPass(String pass) {
        this.pass = pass;
        return this;
    }

    public Set<String> getUsers() {
        return users;
    }

    public WebPageModel setUsers(Set<String> users) {
        this.users = users;
        return this;
    }
}
