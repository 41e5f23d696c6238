/*
 * Subclasses supply the command name, method, query parameters and result type. execute builds the
 * URL and body from them, sends the request, and turns the reply into a result object. Malformed
 * replies and transport failures surface as IOException, while server errors come back inside the
 * result.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.utils.HttpClientHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command of the cloud API sent in the user's session: method {server}/api/{command name} with
 * the session and the command parameters in the query and, for commands that have one, a JSON
 * body. The JSON reply fills the result; an HTTP error with a JSON body is an error reply too.
 */
public abstract class MementoCommandWithAuthorizeBase<R extends MementoResultBase> {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * All commands share this client. Each call derives a client with its own read timeout that
     * still uses this client's connection pool.
     */
    private static final OkHttpClient client = HttpClientHelper.okClient;

    protected final String session;

    public MementoCommandWithAuthorizeBase(String session) {
        this.session = session;
    }

    public abstract String getCommandName();

    public abstract String getRequestMethod();

    public abstract Map<String, String> getCommandParams();

    protected abstract R createResultInstance();

    protected boolean isHaveRequestBody() {
        return false;
    }

    protected int getReadTimeout() {
        // 30 000 ms, unless a subclass overrides it.
        return 1000 * 30;
    }

    protected void writeOutput(StringWriter writer) throws JSONException {
    }

    public R execute(String serverUrl) throws IOException {
        HttpUrl base = HttpUrl.parse(serverUrl + "/api/" + getCommandName());
        // HttpUrl.parse gives null for text that is not an http or https URL.
        if (base == null) throw new IOException("Bad server address: " + serverUrl);
        HttpUrl.Builder url = base.newBuilder();
        if (session != null) url.addQueryParameter("session", session);
        getCommandParams().forEach(url::addQueryParameter);

        RequestBody body = null;
        // GET goes without a body. Any other method without its own body gets an empty JSON body,
        // because OkHttp requires a body for POST and PUT.
        if (isHaveRequestBody()) {
            StringWriter writer = new StringWriter();
            try {
                writeOutput(writer);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            body = RequestBody.create(writer.toString(), JSON);
        } else if (!"GET".equals(getRequestMethod())) {
            body = RequestBody.create("", JSON);
        }
        Request request = new Request.Builder().url(url.build()).method(getRequestMethod(), body).build();
        try (Response response = client.newBuilder().readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                .build().newCall(request).execute()) {
            // The whole reply is read as text before parsing; try-with-resources closes the
            // response afterwards.
            String text = response.body() != null ? response.body().string() : "";
            R result = createResultInstance();
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                // For text that is not JSON, a success status means a bad reply, while an error
                // status becomes an error result, e.g. "http_502" for a 502.
                if (response.isSuccessful()) throw new IOException("Bad reply of " + getCommandName() + ": " + text);
                result.setError("http_" + response.code());
                return result;
            }
            // An error status whose JSON has no "error" key gets one, e.g. "http_404", so
            // isHaveError is already true when the subclass reads the body.
            if (!response.isSuccessful() && !json.has("error")) json.put("error", "http_" + response.code());
            try {
                result.setBody(json);
            } catch (JSONException e) {
                // When a subclass fails to read a required key, that failure also ends here as an
                // IOException.
                throw new IOException("Bad reply of " + getCommandName(), e);
            }
            return result;
        }
    }
}
