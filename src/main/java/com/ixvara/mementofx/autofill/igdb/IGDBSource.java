/*
 * Registers the game fields an IGDB lookup can fill, then searches IGDB by entry title and fetches
 * full details for a chosen result. Before any search, a bearer token is fetched lazily into a
 * static field that all instances share. The token is fetched again whenever it is null or
 * contains "Error". createHeaders attaches that token and a client id, and executeExtraRequest
 * reuses those headers for the per-game detail call. The detail JSON is parsed into the existing
 * SourceProduct, with genre, theme and mode catalogs read from bundled classpath resources.
 */
package com.ixvara.mementofx.autofill.igdb;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.igdb.IGDBCatalogDataSource;
import com.ixvara.droidbase.autofill.igdb.models.IGDBGame;
import com.ixvara.droidbase.autofill.igdb.models.IGDBGames;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class IGDBSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "igdb_games";


    public IGDBSource() {
        // Declares each autofillable field with the field controller classes it may be mapped to;
        // text, image and link fields go through helper methods.
        addTextFields("Name", "Summary", "Storyline");
        addImageFields("Cover", "Screenshots");
        addField("FirstReleaseDate", DateFieldController.class);

        // Rating may be mapped to an integer, a real or an integer-list field.
        addField("Rating", IntFieldController.class, RealFieldController.class, IntListFieldController.class);
        addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addField("Themes", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addField("Category", StringFieldController.class, SingleChoiceFieldController.class, RadioFieldController.class, TagsFieldController.class);
        addField("GameModes", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addLinkFields("IGDB url", "Website", "Youtube");
        addField("Platforms", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.igdb";
    }

    @Override
    public String getTitle() {
        return "igdb.com";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    protected List<SourceProduct> parseResult(String json) {
        return IGDBGames.parseResult(json);
    }

    @Override
    protected HttpHeaders createHeaders() {
        HttpHeaders httpHeaders = super.createHeaders();
        httpHeaders.put("Client-ID", "YOUR_IGDB_CLIENT_ID");
        httpHeaders.setAuthorization("Bearer " + ACCESS_TOKEN);
        return httpHeaders;
    }

    @Override
    protected String getQueryURL(String entryTitle, String token, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
        // The search asks only for name and cover data, up to 50 results from offset 0, with the
        // title URL-encoded; the remaining details come from executeExtraRequest.
        return "https://api.igdb.com/v4/games/?fields=name,cover.*&limit=50&offset=0&search=" + URIUtils.encodeURLSafe(entryTitle);
    }

    /**
     * Static, so one token is shared by every IGDBSource instance and kept until it is missing or
     * holds "Error".
     */
    private static String ACCESS_TOKEN = null;

    @Override
    public List<SourceProduct> executeRequest(String entryTitle, String token, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
        // A null token, or one whose text contains "Error", triggers a new fetch before searching.
        if (ACCESS_TOKEN == null || ACCESS_TOKEN.contains("Error")) {
            ACCESS_TOKEN = requestAccessToken();
        }
        // If the fetch still gives no usable token, the search is skipped and an empty list is
        // returned instead of an exception.
        return ACCESS_TOKEN != null && !ACCESS_TOKEN.contains("Error") ? super.executeRequest(entryTitle, token, executionContext) : Collections.emptyList();
    }

    private String requestAccessToken() throws IOException {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setUserAgent("Memento Desktop");
        // The token comes from a separate token service, not from IGDB itself, and this request
        // carries only a user agent.
        HttpResponse response = HttpClientHelper.get("https://api.autofill-service.example/autofill/games/token", httpHeaders);
        if (response.getStatusCode() == 200) {
            String tokenValue = response.parseAsString();
            // Keeps only the first line of the body. A body of "abc\nxyz" yields "abc", and a body
            // with no newline is returned whole.
            return tokenValue.split("\n", 2)[0];
        }
        // Any status other than 200 yields null, so executeRequest returns an empty result.
        return null;
    }

    @Override
    public void executeExtraRequest(SourceProduct sourceProduct, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) throws IOException {
        // Requests the full record for one game by its id, including nested cover, screenshot,
        // website, video and release-date objects.
        String url = "https://api.igdb.com/v4/games/"+ sourceProduct.getId()+"?fields=id,name,cover.*,screenshots.*,summary,platforms,storyline,url,first_release_date,rating,category,genres,themes,game_modes,websites.*,videos.*,release_dates.*";
        HttpResponse response = HttpClientHelper.get(url, createHeaders());
        // A failed status leaves sourceProduct unchanged, with no error raised.
        if (response.isSuccessStatusCode()) {
            IGDBGame.parse(response.parseAsString(), sourceProduct, new IGDBCatalogDataSourceImpl());
        }
    }


    @Override
    public boolean isHaveExtraRequest(Object o) {
        // Every search result needs the detail request, because the search itself returns only
        // name and cover.
        return true;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    /**
     * Supplies catalog JSON to IGDBGame.parse from resources bundled with the application.
     */
    private static class IGDBCatalogDataSourceImpl extends IGDBCatalogDataSource {

        @Override
        public String getCatalogJson(String igdb_game_modes) {
            // Catalog JSON is read from the classpath under /autofill/igdb/ by the given name. A
            // missing catalog or an IOException yields null.
            try (InputStream resourceAsStream = getClass().getResourceAsStream("/autofill/igdb/" + igdb_game_modes)) {
                return resourceAsStream != null ? IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

}
