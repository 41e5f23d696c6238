/*
 * Checked exception for failures to encrypt, decrypt or derive a key.
 */
package com.ixvara.mementofx.crypto;

public class CryptoHelperException extends Exception {
    public CryptoHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
