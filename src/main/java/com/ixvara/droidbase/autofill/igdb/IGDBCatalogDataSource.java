/*
 * Subclasses supply each catalog's raw JSON, and getNames turns ids into names. A catalog is read
 * on first use, and its map is kept for every later call. The map is kept even when it came back
 * empty because the JSON was null.
 */
package com.ixvara.droidbase.autofill.igdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Names of IGDB catalog items (genres, themes, platforms) by id. Each catalog is a JSON array of
 * {"id", "name"} objects, read once; an id missing from its catalog is shown as the number.
 */
public abstract class IGDBCatalogDataSource {
    private final Map<String, Map<Long, String>> catalogs = new HashMap<>();

    public abstract String getCatalogJson(String catalogName);

    public List<String> getNames(String catalogName, List<Long> ids) {
        Map<Long, String> catalog = catalogs.computeIfAbsent(catalogName, this::readCatalog);
        List<String> names = new ArrayList<>();
        for (Long id : ids) {
            // Example: ids [12, 999] against a catalog that holds only 12 -> "A" give ["A",
            // "999"].
            names.add(catalog.getOrDefault(id, String.valueOf(id)));
        }
        return names;
    }

    private Map<Long, String> readCatalog(String catalogName) {
        Map<Long, String> catalog = new HashMap<>();
        String json = getCatalogJson(catalogName);
        if (json != null) {
            // Malformed JSON, or an item without id or name, throws org.json's JSONException out
            // of getNames, and nothing is cached for that name.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                catalog.put(item.getLong("id"), item.getString("name"));
            }
        }
        return catalog;
    }
}
