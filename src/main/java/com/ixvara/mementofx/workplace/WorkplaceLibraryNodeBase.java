/*
 * Common contract for library items synced through the workplace. Subclasses supply a two-part
 * key, a string value and parse, save and delete. commit passes the node itself to the database's
 * workplace cloud commit and then commits the database.
 */
package com.ixvara.mementofx.workplace;

import com.ixvara.mementofx.db.Database;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public abstract class WorkplaceLibraryNodeBase {

    protected abstract String getWorkplaceNodeFirstKey();
    protected abstract String getWorkplaceNodeSecondKey();

    /**
     * Joins the parts with a dot and leaves out the dot when the second part is null or empty. For
     * example, "widget" and "abc" give "widget.abc", while "widget" and "" give "widget".
     */
    public final String getWorkplaceNodeKey() {
        StringBuilder b = new StringBuilder(getWorkplaceNodeFirstKey());
        String second = getWorkplaceNodeSecondKey();
        if (!StringUtils.isEmpty(second)) {
            b.append(".").append(second);
        }
        return b.toString();
    }

    public abstract String getWorkplaceNodeValue() throws JSONException;
    public abstract void parse(String value, String key, String libraryUUID, boolean isCloneLib) throws JSONException;
    public abstract void clearClones();
    public abstract void save(String libUUID);
    public abstract void delete(String key, String libUUID);

    public void commit(String libUUID) {
        Database.DB.putWorkplaceCloudCommit(libUUID, this);
        Database.DB.commit();
    }
}
