// Stand-in for the Google Books catalog web service (a host out of reach): answers book searches on 127.0.0.1.
package com.ixvara.stubs.catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Google Books volumes search used by the books autofill source
 * (com.ixvara.mementofx.autofill.google.GoogleBookSource): GET /volumes?q=... on 127.0.0.1 answers
 * in the service's JSON format with the volumes whose title or author contains the query, or whose
 * ISBN equals an "isbn:" query. The volumes (Google Books volume objects) come from a JSON array
 * file. Point the source at it with the user config setting
 * autofill_url_google_books=http://127.0.0.1:PORT
 * <p>
 * Usage: BooksCatalogStandIn PORT VOLUMES.json
 */
public class BooksCatalogStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new JSONArray(Files.readString(Path.of(args[1]))));
    }

    public static HttpServer start(int port, JSONArray volumes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/volumes", exchange -> {
            String q = "";
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                if (param.startsWith("q=")) {
                    q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
                }
            }
            JSONArray items = new JSONArray();
            // Every matching volume goes into one reply; the startIndex and maxResults paging
            // parameters of the Google Books service are ignored here.
            for (int i = 0; i < volumes.length(); i++) {
                if (matches(volumes.getJSONObject(i).getJSONObject("volumeInfo"), q)) {
                    items.put(volumes.getJSONObject(i));
                }
            }
            JSONObject reply = new JSONObject().put("kind", "books#volumes").put("totalItems", items.length());
            if (!items.isEmpty()) {
                reply.put("items", items);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static boolean matches(JSONObject info, String q) {
        if (q.startsWith("isbn:")) {
            JSONArray ids = info.optJSONArray("industryIdentifiers");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (ids.getJSONObject(i).optString("identifier").equals(q.substring(5))) {
                    return true;
                }
            }
            return false;
        }
        // A plain substring match on the title or the authors' JSON text; the Google Books service
        // runs a word-based search and treats prefixes such as intitle: as operators, which here
        // are just text.
        String needle = q.toLowerCase(Locale.ROOT);
        return !needle.isEmpty() && (info.optString("title").toLowerCase(Locale.ROOT).contains(needle)
                || info.optJSONArray("authors") != null && info.getJSONArray("authors").toString().toLowerCase(Locale.ROOT).contains(needle));
    }
}
