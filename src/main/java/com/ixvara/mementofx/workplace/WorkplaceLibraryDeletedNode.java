/*
 * Wraps a removed library node. It reports the wrapped node's two key parts but the fixed value
 * "ghost", and its parse, clearClones, save and delete do nothing. So the base-class commit passes
 * a node that carries the original key with the ghost value.
 */
package com.ixvara.mementofx.workplace;

import org.json.JSONException;

public class WorkplaceLibraryDeletedNode extends WorkplaceLibraryNodeBase {
    private WorkplaceLibraryNodeBase original;

    public WorkplaceLibraryDeletedNode(WorkplaceLibraryNodeBase original) {
        this.original = original;
    }

    protected String getWorkplaceNodeFirstKey() {
        return original.getWorkplaceNodeFirstKey();
    }

    protected String getWorkplaceNodeSecondKey() {
        return original.getWorkplaceNodeSecondKey();
    }

    public String getWorkplaceNodeValue() throws JSONException {
        return "ghost";
    }

    public void parse(String value, String key, String libraryUUID, boolean isCloneLib) throws JSONException {
    }

    public void clearClones() {
    }

    public void save(String libUUID) {
    }

    public void delete(String key, String libUUID) {
    }
}
