/*
 * Extracts the last name from a path written with either separator.
 */
package com.ixvara.droidbase.utils;

public class FilenameUtils {
    /**
     * The part after the last '/' or '\', e.g. "a/b/c.js" gives "c.js". Null stays null.
     */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        // With no separator the index is -1 + 1 = 0, which gives the whole string.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
