/*
 * Parses and opens a library key string made of three or four parts separated by '$'.
 * getLibraryKeyDecrypted checks a password against the stored SHA-256 hex hash, derives an AES key
 * from the password and the salt with PBKDF2, decrypts the library key with it, and returns a
 * four-part string. Passing that string to create gives an item whose createHelper returns the
 * CryptoHelper for the library's values.
 */
package com.ixvara.mementofx.crypto;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The key of an encrypted library as the server keeps it: "passHash$salt$encryptedKey", where the
 * library's AES key is encrypted with a key derived from the library password. After the password
 * is entered the plain key follows as a fourth part, and the library can be read.
 */
public class LibraryKeyItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String SEPARATOR = "$";

    private final String passHash;
    private final String salt;
    private final String encryptedKey;
    /**
     * Base64 of the library's AES key; null until the password has been entered.
     */
    private final String plainKey;

    private LibraryKeyItem(String passHash, String salt, String encryptedKey, String plainKey) {
        this.passHash = passHash;
        this.salt = salt;
        this.encryptedKey = encryptedKey;
        this.plainKey = plainKey;
    }

    /**
     * Copies the four references; the fields are immutable strings.
     */
    public LibraryKeyItem(LibraryKeyItem item) {
        this(item.passHash, item.salt, item.encryptedKey, item.plainKey);
    }

    public static LibraryKeyItem create(String key) {
        // '$' is a regex anchor, so it is escaped; split drops trailing empty parts, so "a$b$c$"
        // gives three parts.
        String[] parts = key.split("\\" + SEPARATOR);
        // Parts after the fourth are ignored.
        if (parts.length < 3) throw new IllegalArgumentException("Bad library key");
        return new LibraryKeyItem(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : null);
    }

    /** The value getPassHash is compared with to check an entered password. */
    private static String hashPassword(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CryptoHelper passwordHelper(String password, String salt) throws CryptoHelperException {
        try {
            // The salt is stored as Base64; 20000 PBKDF2 iterations produce a 256-bit key, so the
            // helper uses AES-256.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 20000, 256);
            return new CryptoHelper(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new CryptoHelperException("Can't derive key", e);
        }
    }

    public String getPassHash() {
        return passHash;
    }

    /** The library can be read: its key was opened with the current password. */
    public boolean isRightCurrentPass() {
        return plainKey != null;
    }

    /** Opens the key with the password; the result is a key string holding the plain key too. */
    public String getLibraryKeyDecrypted(String password) {
        // The hash is checked first, so a wrong password fails before any key derivation; a hash
        // mismatch and a failed decrypt both end as IllegalArgumentException.
        if (!hashPassword(password).equals(passHash)) throw new IllegalArgumentException("Wrong library password");
        try {
            String plain = passwordHelper(password, salt).decrypt(encryptedKey);
            // This item is not changed; the caller must parse the returned string to get an opened
            // item.
            return String.join(SEPARATOR, passHash, salt, encryptedKey, plain);
        } catch (CryptoHelperException e) {
            throw new IllegalArgumentException("Wrong library password", e);
        }
    }

    /** The helper of an opened key, null while the password was not entered. */
    public CryptoHelper createHelper() {
        // The plain key is Base64 of the raw AES key bytes.
        return plainKey != null ? new CryptoHelper(Base64.getDecoder().decode(plainKey)) : null;
    }
}
