/*
 * Shared MusicBrainz client for the artist and album sources. getQueryURL builds a search for the
 * subclass's entity, and parseResult maps each reply item through parseItem. executeExtraRequest
 * then fetches the chosen item's details, adds the page link and genres, and lets parseDetails add
 * the rest. All URLs go through apiURL.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Music from the MusicBrainz web service (ws/2, JSON): a search of one entity type, then the
 * chosen item's details.
 */
public abstract class MusicBrainzSource extends DesktopAutoFillSourceBase {

    /** The entity searched, as named in the API: "release-group" or "artist". */
    protected abstract String getEntity();

    /** The details to include in the extra request ("inc" parameter). */
    protected abstract String getDetailsInclude();

    /**
     * Turns one search reply item into a product; called once per item by parseResult.
     */
    protected abstract SourceProduct parseItem(JSONObject item);

    /**
     * May make further requests through getJson, hence the IOException.
     */
    protected abstract void parseDetails(JSONObject details, SourceProduct product) throws IOException;

    protected String apiURL(String pathAndQuery) {
        // Always appends "&fmt=json", so the path must already hold a query; e.g.
        // "artist/?limit=25&query=x" gives ".../ws/2/artist/?limit=25&query=x&fmt=json".
        return getBaseURL("https://musicbrainz.org/ws/2") + "/" + pathAndQuery + "&fmt=json";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        // Asks for at most 25 results; the format and execution context are not used.
        return apiURL(getEntity() + "/?limit=25&query=" + URIUtils.encodeURLSafe(query));
    }

    @Override
    protected List<SourceProduct> parseResult(String content) {
        List<SourceProduct> products = new ArrayList<>();
        // The reply array is named after the entity plus "s"; if it is missing, the list is empty.
        JSONArray items = new JSONObject(content).optJSONArray(getEntity() + "s");
        for (int i = 0; items != null && i < items.length(); i++) {
            products.add(parseItem(items.getJSONObject(i)));
        }
        return products;
    }

    @Override
    public boolean isHaveExtraRequest(Object executionContext) {
        // Every product gets the details request, whatever the context.
        return true;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        JSONObject details = getJson(getEntity() + "/" + product.getId() + "?inc=" + getDetailsInclude());
        // A failed details request leaves the product without the link, genres or subclass values.
        if (details != null) {
            product.addValue("MusicBrainz", "https://musicbrainz.org/" + getEntity() + "/" + product.getId());
            product.addValue("Genres", joinNames(details.optJSONArray("genres"), Integer.MAX_VALUE));
            parseDetails(details, product);
        }
    }

    /** The reply of a details request, or null when it failed. */
    protected JSONObject getJson(String pathAndQuery) throws IOException {
        HttpResponse response = HttpClientHelper.get(apiURL(pathAndQuery));
        // Any non-success status gives null instead of an exception; the body is parsed only on
        // success.
        return response.isSuccessStatusCode() ? new JSONObject(response.parseAsString()) : null;
    }

    /** The artist names of an "artist-credit" array, joined as credited. */
    protected static String artistCredit(JSONObject item) {
        // Name and join phrase alternate, e.g. [{name "A", joinphrase " & "}, {name "B"}] gives "A
        // & B"; no credit array gives null.
        JSONArray credit = item.optJSONArray("artist-credit");
        return credit == null ? null : IntStream.range(0, credit.length()).mapToObj(credit::getJSONObject)
                .map(c -> c.optString("name") + c.optString("joinphrase")).collect(Collectors.joining());
    }
}
