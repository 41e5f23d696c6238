/*
 * Searches boardgamegeek.com for board games and fills game details into records. Before a search
 * it lazily fetches a bearer token from a token service and keeps it in a static field shared by
 * all instances. While no usable token is held, it skips the search and returns an empty result.
 * Search results come from BGGGames.parseResult. executeExtraRequest fetches one game by id and
 * hands the body to BGGGames.parseExtra, and both requests carry the token and user agent from
 * createHeaders.
 */
package com.ixvara.mementofx.autofill.bgg;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.bgg.models.BGGGames;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class BGGSource extends DesktopAutoFillSourceBase {

    public static final String CODE = "bgg";

    /**
     * Null until the first search; a value containing "Error" is treated as unusable and is
     * fetched again on the next search.
     */
    private static String ACCESS_TOKEN = null;

    public BGGSource(){
        // Registers each BGG field id with the controller types it may map to, through the base
        // helpers.
        addTextFields("Name");
        addIntFields("Year Published",
                        "Min players",
                        "Max players",
                        "Playing Time, Minutes",
                        "Age");
        addImageFields("Image");
        addTextFields("Description");
        addMultiChooseFields("Designer",
                            "Artists",
                            "Publishers",
                            "Categories",
                            "Honors",
                            "Mechanic");
        addLinkFields("Web");
    }

    @Override
    protected List<SourceProduct> parseResult(String content) {
        return BGGGames.parseResult(content);
    }

    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        // The user's text is URL-encoded into the search parameter; format and executionContext
        // are not used.
        return "https://boardgamegeek.com/xmlapi/search?search=" + URIUtils.encodeURLSafe(query);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.bgg";
    }

    @Override
    public String getTitle() {
        return "boardgamegeek.com";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        String url = "https://boardgamegeek.com/xmlapi/boardgame/" + product.getId();
        HttpResponse response = HttpClientHelper.get(url, createHeaders());
        // Only a 200 response fills in the product; any other status leaves it unchanged and
        // raises no error.
        if(response.getStatusCode() == 200){
            BGGGames.parseExtra(product, response.parseAsString());
        }
    }

    @Override
    protected HttpHeaders createHeaders(){
        HttpHeaders headers = super.createHeaders();
        headers.setAuthorization("Bearer " + ACCESS_TOKEN);
        headers.setUserAgent("Memento Desktop");
        return headers;
    }

    @Override
    public long getInputDelay(){
        // Raised above the base default of 350 and applied by the binding's four-argument
        // constructor.
        return 500;
    }

    @Override
    public List<SourceProduct> executeRequest(String query, String format, SourceExecutionContext executionContext) throws ProductSearchException, IOException {
        // A token is fetched when none is held or the held one contains "Error"; a failed fetch
        // leaves it null, and the check below then returns an empty list.
        if(ACCESS_TOKEN == null || ACCESS_TOKEN.contains("Error"))
            ACCESS_TOKEN = requestAccessToken();
        return (ACCESS_TOKEN != null && !ACCESS_TOKEN.contains("Error")) ?
                super.executeRequest(query, format, executionContext) : Collections.emptyList();
    }

    private String requestAccessToken() throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setUserAgent("Memento Desktop");

        HttpResponse response = HttpClientHelper.get("https://api.autofill.example/autofill/bgg/token", headers);
        if(response.getStatusCode() == 200){
            // Only the first line of the body is kept: a body "abc\nxyz" gives "abc", and a body
            // without a newline is used whole.
            return response.parseAsString().split("\n", 2)[0];
        }
        return null;
    }

    @Override
    public boolean isHaveExtraRequest(Object executionContext) {
        // Reports, for every execution context, that this source has an extra per-product request.
        return true;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
