/*
 * Maps the integer category codes of IGDB games to English titles. It uses one shared instance
 * backed by an immutable map built once.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import java.util.Map;

/**
 * Titles of the IGDB game category codes.
 */
public class IGDBCategory {
    public static final IGDBCategory instance = new IGDBCategory();

    private final Map<Integer, String> titles = Map.ofEntries(
            Map.entry(0, "Main game"), Map.entry(1, "DLC / Addon"), Map.entry(2, "Expansion"),
            Map.entry(3, "Bundle"), Map.entry(4, "Standalone expansion"), Map.entry(5, "Mod"),
            Map.entry(6, "Episode"), Map.entry(7, "Season"), Map.entry(8, "Remake"),
            Map.entry(9, "Remaster"), Map.entry(10, "Expanded game"), Map.entry(11, "Port"),
            Map.entry(12, "Fork"), Map.entry(13, "Pack"), Map.entry(14, "Update"));

    /** The title of the code, or null for an unknown one. */
    public String get(Integer category) {
        // Codes 0 to 14 have titles; any other code, such as 15 or -1, gives null.
        return titles.get(category);
    }
}
