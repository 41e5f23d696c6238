/*
 * Adapts one CustomView record to the workplace node contract. The key is "customview" plus the
 * URL-safe Base64 of the view's UUID bytes, and the value is the view as Gson JSON. parse or the
 * item constructor must run before any key, value or save call, because those read item.
 */
package com.ixvara.mementofx.workplace;

import com.google.api.client.util.Base64;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.ModelUtils;

import org.json.JSONException;

public class WorkplaceCustomView extends WorkplaceLibraryNodeBase {

    public static final String KEY = "customview";

    private CustomView item;

    public WorkplaceCustomView() {
    }

    public WorkplaceCustomView(CustomView item) {
        this.item = item;
    }

    protected String getWorkplaceNodeFirstKey() {
        return KEY;
    }

    @Override
    protected String getWorkplaceNodeSecondKey() {
        return Base64.encodeBase64URLSafeString(item.getUuid().getBytes());
    }

    public String getWorkplaceNodeValue() throws JSONException {
        return ModelUtils.gson.toJson(item);
    }

    /**
     * Builds a fresh item from the JSON and marks it shared when isCloneLib is true.
     */
    public void parse(String value, String key, String libraryUUID, boolean isCloneLib) throws JSONException {
        item = ModelUtils.gson.fromJson(value, CustomView.class);
        item.setShared(isCloneLib);
    }

    public void clearClones() {
    }

    public void save(String libUUID) {
        // The target library comes from the item's own getLib.
        Database.DB.customViews(item.getLib()).put(item.getUuid(), item);
        Database.DB.commit();
    }

    public void delete(String key, String libUUID) {
        // The key is the encoded second segment, so decoding it turns it back into the UUID string
        // that indexes the map.
        Database.DB.customViews(libUUID).remove(new String(Base64.decodeBase64(key)));
        Database.DB.commit();
    }
}
