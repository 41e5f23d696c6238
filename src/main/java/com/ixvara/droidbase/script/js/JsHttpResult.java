/*
 * An immutable pair of an HTTP status code and the response body text, set once in the
 * constructor.
 */
package com.ixvara.droidbase.script.js;

/**
 * The answer to a script's HTTP request; scripts read result.code and result.body.
 */
public class JsHttpResult {
    public final int code;
    public final String body;

    public JsHttpResult(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
