/*
 * Gson fills the package-private fields from each array element. parseResult turns each game into
 * a product, with the thumbnail as its image and the original cover URL as its Cover value.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an IGDB game search reply (a JSON array of games with name and cover) into products.
 */
public class IGDBGames {
    long id;
    String name;
    IGDBImage cover;

    public static List<SourceProduct> parseResult(String json) {
        List<SourceProduct> products = new ArrayList<>();
        for (IGDBGames game : new Gson().fromJson(json, IGDBGames[].class)) {
            // The numeric id becomes the product id as text; a game without a cover gets no image
            // and no Cover value.
            SourceProduct product = new SourceProduct(String.valueOf(game.id), game.name, null,
                    game.cover != null ? game.cover.getThumbURL() : null);
            product.addValue("Name", game.name);
            if (game.cover != null) {
                product.addValue("Cover", game.cover.getOriginalURL());
            }
            products.add(product);
        }
        return products;
    }
}
