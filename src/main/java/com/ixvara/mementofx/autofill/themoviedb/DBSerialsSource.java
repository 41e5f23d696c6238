/*
 * Defines the TV-series variant of the TheMovieDB autofill source. The constructor declares the
 * fields a series can fill, and the getters supply the "tv" media type the base class uses in its
 * URLs. parseDetails runs after the base class has filled the shared values. It adds names,
 * status, both air dates, season and episode counts, creators and networks.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import org.json.JSONObject;

/**
 * TV series from TheMovieDB.
 */
public class DBSerialsSource extends TheMovieDBSource {
    public static final String CODE = "tmdb_series";

    /**
     * Field names match the keys given to product.addValue here and in the base class. Unlike the
     * movie source, no IMDb link field is declared.
     */
    public DBSerialsSource() {
        addTextFields("Name", "Original name", "Overview", "Status");
        addField("First air date", DateFieldController.class, StringFieldController.class);
        addField("Last air date", DateFieldController.class, StringFieldController.class);
        addIntFields("Seasons", "Episodes");
        addField("Rating", RealFieldController.class, StringFieldController.class);
        addImageFields("Poster");
        addMultiChooseFields("Genres", "Cast", "Creators", "Networks");
        addLinkFields("Homepage");
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.series";
    }

    @Override
    public String getTitle() {
        return "themoviedb.org";
    }

    @Override
    protected String getMediaType() {
        return "tv";
    }

    @Override
    protected void parseDetails(JSONObject details, SourceProduct product) {
        product.addValue("Name", details.optString("name", null));
        product.addValue("Original name", details.optString("original_name", null));
        product.addValue("Status", details.optString("status", null));
        // Both air dates become epoch milliseconds at UTC midnight through date(); an empty or
        // unparseable date gives null.
        product.addValue("First air date", date(details.optString("first_air_date", null)));
        product.addValue("Last air date", date(details.optString("last_air_date", null)));
        // Season and episode counts are added only when their key exists in the reply.
        product.addValue("Seasons", details.has("number_of_seasons") ? String.valueOf(details.getInt("number_of_seasons")) : null);
        product.addValue("Episodes", details.has("number_of_episodes") ? String.valueOf(details.getInt("number_of_episodes")) : null);
        // Creators and networks are joined by name, with 100 as the joinNames limit.
        product.addValue("Creators", joinNames(details.optJSONArray("created_by"), 100));
        product.addValue("Networks", joinNames(details.optJSONArray("networks"), 100));
    }
}
