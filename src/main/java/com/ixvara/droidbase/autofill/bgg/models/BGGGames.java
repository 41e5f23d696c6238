/*
 * Turns BoardGameGeek API XML into SourceProduct objects using jsoup's XML parser. parseResult
 * builds one product per search hit, with the year as its description and Name and Year Published
 * values. parseExtra adds the full details to a chosen product in place, overwriting Name and Year
 * with the details reply's text. The private helpers pick the primary name, read one tag's text,
 * or join all matching tags with commas.
 */
package com.ixvara.droidbase.autofill.bgg.models;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Reads BoardGameGeek XML API replies: the search list (boardgames/boardgame with objectid, primary
 * name and year) and the details of one game.
 */
public class BGGGames {
    private BGGGames() {
    }

    public static List<SourceProduct> parseResult(String xml) {
        List<SourceProduct> products = new ArrayList<>();
        for (Element game : Jsoup.parse(xml, "", Parser.xmlParser()).select("boardgames > boardgame")) {
            String name = primaryName(game);
            // The year stays null when the tag is missing, so addValue skips it and the product
            // has no description.
            String year = game.selectFirst("yearpublished") != null ? game.selectFirst("yearpublished").text() : null;
            SourceProduct product = new SourceProduct(game.attr("objectid"), name, year, null);
            product.addValue("Name", name);
            product.addValue("Year Published", year);
            products.add(product);
        }
        return products;
    }

    public static void parseExtra(SourceProduct product, String xml) {
        Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
        Element game = doc.selectFirst("boardgames > boardgame");
        // A reply without a game leaves the product unchanged.
        if (game == null) {
            return;
        }
        product.addValue("Name", primaryName(game));
        product.addValue("Year Published", text(game, "yearpublished"));
        product.addValue("Min players", text(game, "minplayers"));
        product.addValue("Max players", text(game, "maxplayers"));
        product.addValue("Playing Time, Minutes", text(game, "playingtime"));
        product.addValue("Age", text(game, "age"));
        product.addValue("Image", text(game, "image"));
        String description = text(game, "description");
        product.addValue("Description", description == null ? null
                : Parser.unescapeEntities(description.replaceAll("(?i)<br\\s*/?>", "\n"), false));
        product.addValue("Designer", join(game, "boardgamedesigner"));
        product.addValue("Artists", join(game, "boardgameartist"));
        product.addValue("Publishers", join(game, "boardgamepublisher"));
        product.addValue("Categories", join(game, "boardgamecategory"));
        product.addValue("Honors", join(game, "boardgamehonor"));
        product.addValue("Mechanic", join(game, "boardgamemechanic"));
        product.addValue("Web", "https://boardgamegeek.com/boardgame/" + game.attr("objectid"));
    }

    private static String primaryName(Element game) {
        // Prefers the name marked primary="true", else the first name, else null.
        Element name = game.selectFirst("name[primary=true]");
        if (name == null) {
            name = game.selectFirst("name");
        }
        return name != null ? name.text() : null;
    }

    private static String text(Element game, String tag) {
        Element e = game.selectFirst(tag);
        // wholeText keeps line breaks that text would collapse; the result is trimmed, and a
        // missing tag gives null.
        return e != null ? e.wholeText().trim() : null;
    }

    private static String join(Element game, String tag) {
        // No space follows the comma, so two designers give "A,B"; no matches give an empty
        // string, which addValue skips.
        return game.select(tag).stream().map(Element::text).collect(Collectors.joining(","));
    }
}
