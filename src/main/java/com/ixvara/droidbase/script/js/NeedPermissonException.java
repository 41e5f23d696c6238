/*
 * Unchecked, so it can unwind a script call without throws clauses; the message ends with the
 * missing permission.
 */
package com.ixvara.droidbase.script.js;

/**
 * Thrown when a script calls something its library's script permissions do not allow.
 */
public class NeedPermissonException extends RuntimeException {
    public NeedPermissonException(String message, String permission) {
        super(message + " (permission: " + permission + ")");
    }
}
