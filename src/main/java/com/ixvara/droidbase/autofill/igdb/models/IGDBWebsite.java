/*
 * Gson fills both fields from the JSON keys of the same names, and findByCategory searches a list
 * of them.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import java.util.List;

/**
 * Gson model of an IGDB game website; the category tells its kind (1 is the official site).
 */
public class IGDBWebsite {
    int category;
    String url;

    /** The URL of the first website of the category, or null. */
    public static String findByCategory(List<IGDBWebsite> websites, int category) {
        // The list must not be null; when several sites match, list order decides which one wins.
        return websites.stream().filter(w -> w.category == category).map(w -> w.url).findFirst().orElse(null);
    }
}
