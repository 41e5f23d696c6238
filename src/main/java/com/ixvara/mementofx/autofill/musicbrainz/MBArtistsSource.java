/*
 * Supplies MusicBrainz artists as products: the search fills name, type, country, life span and
 * description, and the extra request adds the official homepage.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.ixvara.droidbase.autofill.SourceProduct;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Music artists from MusicBrainz, with their official homepage.
 */
public class MBArtistsSource extends MusicBrainzSource {
    public static final String CODE = "mb_artists";

    public MBArtistsSource() {
        addTextFields("Name", "Type", "Country", "Begin", "End", "Description");
        addMultiChooseFields("Genres");
        addLinkFields("Homepage", "MusicBrainz");
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.artists";
    }

    @Override
    public String getTitle() {
        return "musicbrainz.org";
    }

    @Override
    protected String getEntity() {
        // Makes the search path "artist/" and the reply array key "artists".
        return "artist";
    }

    @Override
    protected String getDetailsInclude() {
        // Asks the details request for URL relations and genres.
        return "url-rels+genres";
    }

    @Override
    protected SourceProduct parseItem(JSONObject item) {
        // The disambiguation is both the suggestion's description and the Description value.
        String description = item.optString("disambiguation", null);
        SourceProduct product = new SourceProduct(item.getString("id"), item.optString("name"), description, null);
        product.addValue("Name", item.optString("name", null));
        product.addValue("Type", item.optString("type", null));
        product.addValue("Country", item.optString("country", null));
        product.addValue("Description", description);
        JSONObject lifeSpan = item.optJSONObject("life-span");
        // Begin and End are added only when the item has a life-span object.
        if (lifeSpan != null) {
            product.addValue("Begin", lifeSpan.optString("begin", null));
            product.addValue("End", lifeSpan.optString("end", null));
        }
        return product;
    }

    @Override
    protected void parseDetails(JSONObject details, SourceProduct product) {
        JSONArray relations = details.optJSONArray("relations");
        for (int i = 0; relations != null && i < relations.length(); i++) {
            JSONObject relation = relations.getJSONObject(i);
            JSONObject url = relation.optJSONObject("url");
            // Only the first relation of type "official homepage" with a url object is used; the
            // return stops the scan.
            if ("official homepage".equals(relation.optString("type")) && url != null) {
                product.addValue("Homepage", url.optString("resource", null));
                return;
            }
        }
    }
}
