/*
 * Parses an IGDB game search response with Gson and copies the first game's details into a
 * SourceProduct as named string values. Gson fills the package-private fields by matching field
 * names to JSON keys, so the names must match the response keys. Optional values and lists are
 * written only when present. Genre, theme and platform id lists are first turned into names
 * through the catalog data source, then joined with commas.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.igdb.IGDBCatalogDataSource;
import com.ixvara.droidbase.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class IGDBGame {

    long id;
    String name;
    String summary;
    String storyline;
    Integer category;
    Double rating;
    Long first_release_date;

    /**
     * This class has a default constructor, so Gson keeps these empty lists when a key is missing
     * from the response; the size checks in parse depend on that.
     */
    List<Long> genres = new ArrayList<>();
    List<Long> themes = new ArrayList<>();
    List<Long> platforms = new ArrayList<>();
    List<IGDBImage> screenshots = new ArrayList<>();

    IGDBImage cover;

    private String url;

    List<IGDBWebsite> websites = new ArrayList<>();
    List<IGDBVideo> videos = new ArrayList<>();

    public static void parse(String response, SourceProduct product, IGDBCatalogDataSource catalogDataSource) {
        IGDBGame[] games = new Gson().fromJson(response, IGDBGame[].class);
        // An empty array means IGDB found no match, and the product is left unchanged; only the
        // first game is used when there are several.
        if (games.length == 0) return;
        IGDBGame game = games[0];

        // Summary, storyline and url are passed on even when the response left them unset; the
        // later values are guarded.
        product.addValue("Summary", game.summary);
        product.addValue("Storyline", game.storyline);
        product.addValue("IGDB url", game.url);

        if (game.screenshots.size() > 0) {
            product.addValue("Screenshots", CommonUtils.join(",", IGDBImage.getOriginalURLs(game.screenshots)));
        }
        if (game.first_release_date != null) {
            // release date comes in seconds, stored in milliseconds
            product.addValue("FirstReleaseDate", Long.valueOf(game.first_release_date * 1000).toString());
        }
        if (game.rating != null) {
            product.addValue("Rating", Double.toString(game.rating));
        }
        if (game.category != null) {
            // The numeric category is turned into text through the IGDBCategory lookup.
            product.addValue("Category", IGDBCategory.instance.get(game.category));
        }
        if (game.genres.size() > 0) {
            product.addValue("Genres",
                    CommonUtils.join(",", catalogDataSource.getNames("genres.json", game.genres))
            );
        }
        if (game.themes.size() > 0) {
            product.addValue("Themes",
                    CommonUtils.join(",", catalogDataSource.getNames("themes.json", game.themes))
            );
        }
        if (game.platforms.size() > 0) {
            product.addValue("Platforms",
                    CommonUtils.join(",", catalogDataSource.getNames("platforms.json", game.platforms))
            );
        }
        if (game.websites.size() > 0) {
            // Only the website whose category is 1 is looked up for the "Website" value.
            product.addValue("Website", IGDBWebsite.findByCategory(game.websites, 1));
        }
        if (game.videos.size() > 0) {
            // Only the first video is used; its video_id becomes a YouTube watch URL.
            product.addValue("Youtube", "https://www.youtube.com/watch?v=" + game.videos.get(0).video_id);
        }

    }
}
