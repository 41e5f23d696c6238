/*
 * Checks that a store file with a damaged page fails to open normally but opens when
 * Database.DB.init is given true, all in one JVM. The test creates 100 named option maps so their
 * names are written into the file. It then closes the store, overwrites the bytes at one of those
 * names, and tries both opening modes.
 */
package com.ixvara.mementofx.db;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.h2.mvstore.MVStoreException;
import org.junit.jupiter.api.Test;

class DatabaseRecoveryTest {
    @Test
    void damagedStoreOpensInRecoveryModeInTheSameProcess() throws Exception {
        // The program runs without -ea; the store's own asserts reject the pages recovery mode skips.
        ClassLoader.getSystemClassLoader().setPackageAssertionStatus("org.h2", false);
        LibraryFixture.start();
        for (int i = 0; i < 100; i++) {
            // Each put creates a named options map, so a name such as lib50's can be found in the
            // file's raw bytes below.
            Database.DB.libraryOptionsString("lib" + i).put("view", "table");
        }
        // Commit and close put the maps on disk before the file is read.
        Database.DB.commit();
        Database.DB.close();
        // 128 bytes of the page listing the map names, which the store reads once the file is open.
        Path file = new File(new File(SystemUtils.getAppDir(), "database3"), "memento.mv").toPath();
        byte[] bytes = Files.readAllBytes(file);
        // ISO-8859-1 maps every byte to one char, so the string index is the byte offset in the
        // file.
        int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("name.options_string_lib50");
        Arrays.fill(bytes, at, at + 128, (byte) 0xAB);
        Files.write(file, bytes);

        // Normal mode fails on the damaged page with MVStoreException. The same process then opens
        // the file in recovery mode without error.
        assertThrows(MVStoreException.class, () -> Database.DB.init(false));
        assertDoesNotThrow(() -> Database.DB.init(true));
    }
}
