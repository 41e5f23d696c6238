/*
 * Stores one copy-or-move setting as a Java-serializable bean. The fixed serialVersionUID keeps
 * serialized forms readable across compatible changes to the class.
 */
package com.ixvara.droidbase.lib;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How entries are copied or moved to another library: the destination and, per source field
 * UUID, the destination field UUID that receives its value.
 */
public class MoveRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String destLibraryUUID;
    private boolean createCopy;
    /**
     * Declared as HashMap, a serializable type, and returned live by getMatchFields, so callers
     * edit the mapping in place; there is no setter.
     */
    private HashMap<String, String> matchFields = new HashMap<>();

    public String getDestLibraryUUID() {
        return destLibraryUUID;
    }

    public void setDestLibraryUUID(String destLibraryUUID) {
        this.destLibraryUUID = destLibraryUUID;
    }

    public boolean isCreateCopy() {
        return createCopy;
    }

    public void setCreateCopy(boolean createCopy) {
        this.createCopy = createCopy;
    }

    public Map<String, String> getMatchFields() {
        return matchFields;
    }
}
