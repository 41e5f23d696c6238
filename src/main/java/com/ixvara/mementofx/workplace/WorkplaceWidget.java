/*
 * Adapts one Widget record to the workplace node contract. The key is "widget" plus the URL-safe
 * Base64 of the widget's UUID bytes, and the value is the widget as Gson JSON. parse or the item
 * constructor must run before any key, value or save call, because those read item.
 */
package com.ixvara.mementofx.workplace;

import com.google.api.client.util.Base64;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;

import org.json.JSONException;

public class WorkplaceWidget extends WorkplaceLibraryNodeBase {
    public static final String KEY = "widget";

    private Widget item;

    public WorkplaceWidget() {
    }

    public WorkplaceWidget(Widget item) {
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

    public void parse(String value, String key, String libraryUUID, boolean isCloneLib) throws JSONException {
        // Builds a fresh item from the JSON and marks it shared when isCloneLib is true.
        item = ModelUtils.gson.fromJson(value, Widget.class);
        item.setShared(isCloneLib);
    }

    public void clearClones() {
    }

    public void save(String libUUID) {
        // Writes into the caller's libUUID, keyed by the raw UUID rather than the encoded key
        // segment.
        Database.DB.widgets(libUUID).put(item.getUuid(), item);
        Database.DB.commit();
    }

    public void delete(String key, String libUUID) {
        // The key is the encoded second segment, so decoding it restores the UUID string that
        // indexes the map.
        Database.DB.widgets(libUUID).remove(new String(Base64.decodeBase64(key)));
        Database.DB.commit();
    }
}
