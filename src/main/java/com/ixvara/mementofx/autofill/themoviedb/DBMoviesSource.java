/*
 * Defines the movie variant of the TheMovieDB autofill source. The constructor declares the fields
 * a movie can fill. The getters give the source code, the title key and the "movie" media type,
 * which the base class puts into its search and details URLs. After the base class has added the
 * shared values from the details reply, parseDetails adds the movie-only ones: titles, tagline,
 * release date, runtime, countries, an IMDb link and the directors.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movies from TheMovieDB.
 */
public class DBMoviesSource extends TheMovieDBSource {
    public static final String CODE = "tmdb_movies";

    /**
     * The names declared here are the same strings used as value keys by parseDetails and by the
     * base class, which adds Overview, Poster, Rating, Genres, Cast and Homepage.
     */
    public DBMoviesSource() {
        addTextFields("Title", "Original title", "Overview", "Tagline", "Director", "Country");
        // Release date is listed with both a date and a text field class; its value arrives as
        // epoch milliseconds from date().
        addField("Release date", DateFieldController.class, StringFieldController.class);
        addIntFields("Runtime");
        addField("Rating", RealFieldController.class, StringFieldController.class);
        addImageFields("Poster");
        addMultiChooseFields("Genres", "Cast");
        addLinkFields("Homepage", "IMDb");
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.movies";
    }

    @Override
    public String getTitle() {
        return "themoviedb.org";
    }

    @Override
    protected String getMediaType() {
        return "movie";
    }

    @Override
    protected void parseDetails(JSONObject details, SourceProduct product) {
        product.addValue("Title", details.optString("title", null));
        product.addValue("Original title", details.optString("original_title", null));
        product.addValue("Tagline", details.optString("tagline", null));
        product.addValue("Release date", date(details.optString("release_date", null)));
        // Runtime is added only when the key is present and not JSON null, because getInt on a
        // null value would throw.
        product.addValue("Runtime", details.has("runtime") && !details.isNull("runtime") ? String.valueOf(details.getInt("runtime")) : null);
        // Production countries are joined by name with 100 as the joinNames limit, the same limit
        // the base class uses for genres.
        product.addValue("Country", joinNames(details.optJSONArray("production_countries"), 100));
        String imdb = details.optString("imdb_id", "");
        product.addValue("IMDb", imdb.isEmpty() || "null".equals(imdb) ? null : "https://www.imdb.com/title/" + imdb);
        JSONObject credits = details.optJSONObject("credits");
        JSONArray crew = credits != null ? credits.optJSONArray("crew") : null;
        // With no credits or crew, Director is not added at all. With a crew but no member whose
        // job is "Director", an empty string is added. Several directors are joined by commas
        // without spaces, e.g. "A,B".
        if (crew != null) {
            product.addValue("Director", IntStream.range(0, crew.length()).mapToObj(crew::getJSONObject)
                    .filter(c -> "Director".equals(c.optString("job"))).map(c -> c.optString("name"))
                    .collect(Collectors.joining(",")));
        }
    }
}
