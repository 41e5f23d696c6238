/*
 * Wraps GET requests made with the Google HTTP client over one shared NetHttpTransport, and reads
 * their bodies as text. get builds each request with exponential backoff on unsuccessful responses
 * and on IO errors, sets the User-Agent from SystemUtils, and attaches a Gson JSON parser so
 * callers can use parseAs. parseHttpResponseUTF8 then drains the content and decodes it. A
 * separate shared OkHttpClient is exposed for code that uses that library.
 */
package com.ixvara.mementofx.utils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Charsets;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import okhttp3.OkHttpClient;

public class HttpClientHelper {

    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    public static HttpResponse get(String url) throws IOException {
        return get(url, new HttpHeaders());
    }

    /**
     * The caller's headers object is changed: its User-Agent is overwritten before it is attached.
     */
    public static HttpResponse get(String url, HttpHeaders headers) throws IOException {
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
        request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
        request.setLoggingEnabled(false);
        // Caps the retries that the backoff handlers may request, allowing at most four attempts
        // in all.
        request.setNumberOfRetries(3);
        headers.setUserAgent(SystemUtils.getUserAgent());
        request.setHeaders(headers);
        request.setParser(new JsonObjectParser(new GsonFactory()));
        // With the library's default settings, a final non-success status makes execute throw
        // HttpResponseException.
        return request.execute();
    }

    public static String parseHttpResponseUTF8(HttpResponse response) throws IOException {
        InputStream content = response.getContent();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(content, out);
        HttpMediaType mediaType = response.getMediaType();
        // A Content-Type such as "text/plain; charset=ISO-8859-1" decodes as Latin-1. No media
        // type, or one without a charset, falls back to UTF-8.
        Charset charset = mediaType != null && mediaType.getCharsetParameter() != null ? mediaType.getCharsetParameter() : Charsets.UTF_8;
        return out.toString(charset.name());
    }

    /**
     * One client is shared so its connection pool and threads are reused across calls.
     */
    public static final OkHttpClient okClient = new OkHttpClient();
}
