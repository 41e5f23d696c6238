/*
 * Makes a random (version 4) UUID as a 36-character hyphenated string.
 */
package com.ixvara.droidbase.utils;

import java.util.UUID;

public class MyUUIDGenerator {
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
