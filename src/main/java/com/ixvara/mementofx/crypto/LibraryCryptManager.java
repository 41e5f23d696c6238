/*
 * Shared registry, keyed by library UUID, of the CryptoHelper of each library whose key has been
 * opened. setEncryptor adds or replaces the entry, and removes it when the library has no key or
 * its key is not opened yet. The map is a ConcurrentHashMap, so single puts and lookups are safe
 * across threads.
 */
package com.ixvara.mementofx.crypto;

import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the encryptors of the opened encrypted libraries; a library without one is stored plain.
 */
public enum LibraryCryptManager {
    INSTANCE;

    private final Map<String, CryptoHelper> encryptors = new ConcurrentHashMap<>();

    public void setEncryptor(LocalLibrary library) {
        CryptoHelper helper = library.getLibKey() != null ? library.getLibKey().createHelper() : null;
        if (helper != null) encryptors.put(library.getUuid(), helper);
        else encryptors.remove(library.getUuid());
    }

    public void removeEncryptor(String libUUID) {
        encryptors.remove(libUUID);
    }

    public CryptoHelper getEncryptor(String libUUID) {
        // Returns null for a null UUID and for a library with no entry.
        return libUUID == null ? null : encryptors.get(libUUID);
    }
}
