/*
 * Holds one library's script permissions as flags plus an id set, and converts them to and from
 * JSON with a shared Gson. It answers two questions: whether one library may be reached, and
 * whether a required set asks for more than this one grants. A deny-all value is just a fresh
 * instance, because every flag starts false and both collections start empty.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the scripts of one library may reach: other libraries (all, or by id), files to read or
 * write and the network. Stored as JSON per library.
 */
public class TriggersPermissions {
    /**
     * Gson instances are thread-safe, so one instance serves every parse and write.
     */
    private static final Gson gson = new Gson();

    private boolean libraries;
    private Set<String> librariesIds = new HashSet<>();
    private Map<String, String> librariesTitles = new HashMap<>();
    private boolean fileRead;
    private boolean fileWrite;
    private boolean network;

    public static TriggersPermissions fromJson(String json) {
        // A missing, blank or malformed text gives null rather than a deny-all object.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            TriggersPermissions p = gson.fromJson(json, TriggersPermissions.class);
            // A JSON null for either collection overrides the field initializer. Restoring an
            // empty one keeps canLibrary and isRequiredAdditionPermission from reaching a null.
            // The text "null" makes Gson return null itself, hence the p check.
            if (p != null && p.librariesIds == null) p.librariesIds = new HashSet<>();
            if (p != null && p.librariesTitles == null) p.librariesTitles = new HashMap<>();
            return p;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static TriggersPermissions createDenyAll() {
        return new TriggersPermissions();
    }

    public boolean isLibraries() {
        return libraries;
    }

    public void setLibraries(boolean libraries) {
        this.libraries = libraries;
    }

    public Set<String> getLibrariesIds() {
        return librariesIds;
    }

    public Map<String, String> getLibrariesTitles() {
        return librariesTitles;
    }

    public boolean isFileRead() {
        return fileRead;
    }

    public void setFileRead(boolean fileRead) {
        this.fileRead = fileRead;
    }

    public boolean isFileWrite() {
        return fileWrite;
    }

    public void setFileWrite(boolean fileWrite) {
        this.fileWrite = fileWrite;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public boolean canNetwork() {
        return network;
    }

    public boolean canLibrary(String libUUID) {
        // The libraries flag grants every id; without it the id must be listed.
        return libraries || librariesIds.contains(libUUID);
    }

    /**
     * True when the required set asks for something these permissions do not grant.
     */
    public boolean isRequiredAdditionPermission(TriggersPermissions required) {
        if (required == null) {
            return false;
        }
        // Example: required asks for fileRead and id A, while this set grants fileRead, libraries
        // false and ids {B}. A fails canLibrary, so the result is true. librariesTitles plays no
        // part in the check.
        return (required.fileRead && !fileRead) || (required.fileWrite && !fileWrite) || (required.network && !network)
                || (required.libraries && !libraries)
                || required.librariesIds.stream().anyMatch(id -> !canLibrary(id));
    }
}
