/*
 * Encrypts and decrypts single strings with one AES key that the helper keeps for its whole life.
 * encrypt draws a new 12-byte IV on every call, so the same text gives different output each time,
 * and decrypt reads that IV back from the front of the Base64-decoded bytes. decryptSafe wraps
 * decrypt for values that may still be stored as plain text.
 */
package com.ixvara.mementofx.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the text values of an encrypted library with its AES key (AES/GCM, a random IV before
 * the cipher text, Base64).
 */
public class CryptoHelper {
    /**
     * IV size in bytes, and the GCM tag size in bits that doFinal appends to the cipher text and
     * checks when decrypting.
     */
    private static final int IV_LENGTH = 12, TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;

    public CryptoHelper(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public String encrypt(String text) throws CryptoHelperException {
        // Null in, null out, in both directions.
        if (text == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output is IV, then cipher text, then tag; for example, 5 bytes of UTF-8 text
            // become 12 + 5 + 16 = 33 bytes before Base64.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            throw new CryptoHelperException("Can't encrypt", e);
        }
    }

    public String decrypt(String text) throws CryptoHelperException {
        if (text == null) return null;
        try {
            // Input that is not Base64 throws IllegalArgumentException, which is caught below
            // along with GeneralSecurityException.
            byte[] all = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from bytes 0 to 11; input shorter than that also fails with
            // IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            // A wrong key or altered bytes make the tag check in doFinal fail.
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoHelperException("Can't decrypt", e);
        }
    }

    /** Text that does not decrypt (stored before the library was encrypted) is returned as it is. */
    public String decryptSafe(String text) {
        try {
            return decrypt(text);
        } catch (CryptoHelperException e) {
            // Any failure, including bad Base64 or input that is too short, returns the input
            // unchanged.
            return text;
        }
    }
}
