/*
 * Static helpers for addresses: opening one on the host, form encoding and decoding of strings,
 * and two ways of getting a path segment.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

public class URIUtils {
    /**
     * Opens the address in the system browser or the file in its application.
     */
    public static void openURI(String uri) {
        // Needs MementoApp.app to be set; HostServices hands the string to the desktop.
        MementoApp.app.getHostServices().showDocument(uri);
    }

    public static String encodeURLSafe(String s) {
        // Form encoding, so a space becomes "+" and "/" becomes "%2F"; decodeURLSafe reverses it.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String decodeURLSafe(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * The last non-empty path segment, e.g. "https://host/a/123/" gives "123"; null if none.
     */
    public static String getLastUriPath(String uri) {
        // URI.create throws IllegalArgumentException on a malformed string; an opaque URI such as
        // "mailto:x" has a null path.
        String path = URI.create(uri).getPath();
        if (path == null) {
            return null;
        }
        // For "/a/123/" split gives ["", "a", "123"], since trailing empty strings are dropped, so
        // the backward scan skips only the leading empty one.
        String[] parts = path.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty()) {
                return parts[i];
            }
        }
        return null;
    }

    /**
     * A path segment made from a name: lower case ASCII letters, digits and single dashes, e.g.
     * "My Café list!" gives "my-cafe-list".
     */
    public static String toUrlSafe(String name) {
        if (name == null) {
            return "";
        }
        // NFD splits "é" into "e" plus a combining accent, and removing the \p{M} marks leaves
        // "e".
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        // "my cafe list!" becomes "my-cafe-list-" because each run of other characters turns into
        // one dash; the trim gives "my-cafe-list". A name with no letters or digits gives "".
        return s.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
