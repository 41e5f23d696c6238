/*
 * Holds one search result: display data fixed by the constructor and a value map that a source
 * fills through addValue. The map can be filled in two passes, as BGGGames does, first from the
 * search reply and then from a details reply.
 */
package com.ixvara.droidbase.autofill;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result of an autofill source: what the suggestion list shows (title, description, image)
 * and the values by source field id that fill the entry.
 */
public class SourceProduct {
    private final String id;
    private final String title;
    private final String description;
    private final String imageURL;
    private final Map<String, String> values = new LinkedHashMap<>();

    public SourceProduct(String id, String title, String description, String imageURL) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Returns the live map, not a copy; keys are source field ids, and insertion order is kept.
     */
    public Map<String, String> getValues() {
        return values;
    }

    /** Null and empty values are skipped, so they never clear a field. */
    public void addValue(String fieldId, String value) {
        // A later non-empty value for the same id replaces the earlier one and keeps its position.
        if (value != null && !value.isEmpty()) {
            values.put(fieldId, value);
        }
    }
}
