/*
 * Holds the TheMovieDB flow shared by the movie and series sources. getQueryURL builds the search
 * URL, and parseResult turns the search reply into bare products holding an id, title, year and
 * small poster. For a chosen product, executeExtraRequest fetches its details with credits, fills
 * the shared values, then hands the same reply to the subclass's parseDetails. Every URL passes
 * through apiURL, which appends the key from the user config and the chosen language. image and
 * date convert API paths and dates into the forms the fields take.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movies and TV series from TheMovieDB (API v3): a search, then the details with credits of the
 * chosen title. The API key is the user config setting "themoviedb_api_key".
 */
public abstract class TheMovieDBSource extends DesktopAutoFillSourceBase {
    /**
     * Base of poster URLs; a size segment such as "w92" or "original" follows it, then the path
     * from the reply.
     */
    private static final String IMAGES = "https://image.tmdb.org/t/p/";

    /** "movie" or "tv", as in the API paths. */
    protected abstract String getMediaType();

    /** Adds the media type's own values from the details reply. */
    protected abstract void parseDetails(JSONObject details, SourceProduct product);

    /**
     * The key is "" when there is no app instance or no setting. The separator depends on the
     * path: "/search/movie?query=x" gets "&api_key=…", while a path without "?" gets "?api_key=…".
     * Language is added only when the context carries one.
     */
    protected String apiURL(String path, SourceExecutionContext context) {
        String key = MementoApp.app != null ? MementoApp.app.getUserConfig().getProperty("themoviedb_api_key", "") : "";
        return getBaseURL("https://api.themoviedb.org/3") + path + (path.contains("?") ? "&" : "?")
                + "api_key=" + URIUtils.encodeURLSafe(key) + (context != null && context.lang != null ? "&language=" + context.lang : "");
    }

    @Override
    public boolean isSupportLangOption() {
        return true;
    }

    @Override
    public List<String> listLanguages() {
        return CATALOG_LANGUAGES;
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        // The query is URL-encoded so spaces or "&" in a title stay inside the query parameter
        // instead of starting new ones.
        return apiURL("/search/" + getMediaType() + "?query=" + URIUtils.encodeURLSafe(query), executionContext);
    }

    @Override
    protected List<SourceProduct> parseResult(String content) {
        List<SourceProduct> products = new ArrayList<>();
        // A reply without "results" yields an empty list instead of an exception.
        JSONArray results = new JSONObject(content).optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);
            // Movies carry "title" and "release_date", series carry "name" and "first_air_date".
            // The fallbacks let one parser serve both, and the title is null when neither key
            // exists.
            String title = item.optString("title", item.optString("name", null));
            String date = item.optString("release_date", item.optString("first_air_date", ""));
            // The id becomes the text used later in executeExtraRequest's path. The year is the
            // first four characters of the date, so "1999-03-31" gives "1999", and a shorter or
            // empty date gives null.
            SourceProduct product = new SourceProduct(String.valueOf(item.getLong("id")), title,
                    date.length() >= 4 ? date.substring(0, 4) : null, image(item.optString("poster_path", null), "w92"));
            products.add(product);
        }
        return products;
    }

    @Override
    public boolean isHaveExtraRequest(Object executionContext) {
        // Always true, so every chosen product gets the details request.
        return true;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        // append_to_response=credits returns cast and crew in the same reply, so a single request
        // serves both Cast here and Director in the movie source.
        HttpResponse response = HttpClientHelper.get(apiURL("/" + getMediaType() + "/" + product.getId()
                + "?append_to_response=credits", executionContext));
        // When the status is not a success, no details values are added and the product keeps only
        // its search values.
        if (response.isSuccessStatusCode()) {
            JSONObject details = new JSONObject(response.parseAsString());
            product.addValue("Overview", details.optString("overview", null));
            product.addValue("Poster", image(details.optString("poster_path", null), "original"));
            // The average is added as double text, e.g. 7.8 becomes "7.8".
            product.addValue("Rating", details.has("vote_average") ? String.valueOf(details.getDouble("vote_average")) : null);
            product.addValue("Genres", joinNames(details.optJSONArray("genres"), 100));
            product.addValue("Homepage", details.optString("homepage", null));
            JSONObject credits = details.optJSONObject("credits");
            // Cast uses 10 as the joinNames limit, against 100 for genres and countries.
            product.addValue("Cast", credits != null ? joinNames(credits.optJSONArray("cast"), 10) : null);
            // Called last, so a subclass sees the product with the shared values already added.
            parseDetails(details, product);
        }
    }

    /**
     * A null, empty or "null" path gives no image. Otherwise "/abc.jpg" with size "w92" becomes
     * IMAGES + "w92/abc.jpg".
     */
    protected static String image(String path, String size) {
        return path == null || path.isEmpty() || "null".equals(path) ? null : IMAGES + size + path;
    }

    /** A yyyy-MM-dd date as milliseconds, the form date fields import. */
    protected static String date(String value) {
        // Parses an ISO date at UTC midnight, e.g. "2020-01-02" gives "1577923200000". A partial
        // value such as "2020" fails to parse and gives null, so one bad date does not stop the
        // fill.
        try {
            return value == null || value.isEmpty() ? null
                    : String.valueOf(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
