/*
 * Defines an HTTP client for scripts. There is one method per HTTP verb, each returning
 * JsHttpResult, plus a form post and a timeout setting. GET and DELETE take only a URL and
 * headers; the other verbs also take a string body. The headers parameter is a raw Map.
 */
package com.ixvara.droidbase.script.js;

import java.io.IOException;
import java.util.Map;

public interface IJsHttpRequestFactory {
    JsHttpResult get(String url, Map headers) throws IOException;
    JsHttpResult post(String url, String body, Map headers) throws IOException;
    JsHttpResult patch(String url, String body, Map headers) throws IOException;
    JsHttpResult put(String url, String body, Map headers) throws IOException;
    JsHttpResult delete(String url, Map headers) throws IOException;
    /**
     * formData holds form field names and values.
     */
    JsHttpResult form(String url, Map<String, String> formData) throws IOException;

    void timeout(long timeout);
}
