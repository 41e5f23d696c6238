/*
 * Supplies MusicBrainz release groups as album products. The search result gives title, artist,
 * type and date; the extra request adds the cover link and the track titles of the first listed
 * release, taken from a second request.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Music albums (release groups) from MusicBrainz, with the tracks of their first release and the
 * cover from the Cover Art Archive.
 */
public class MBAlbumsSource extends MusicBrainzSource {
    public static final String CODE = "mb_albums";

    public MBAlbumsSource() {
        addTextFields("Title", "Artist", "Type", "Tracks");
        // Release date is declared with both the date and the string controller classes.
        addField("Release date", DateFieldController.class, StringFieldController.class);
        addImageFields("Cover");
        addMultiChooseFields("Genres");
        addLinkFields("MusicBrainz");
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.albums";
    }

    @Override
    public String getTitle() {
        return "musicbrainz.org";
    }

    @Override
    protected String getEntity() {
        // Makes the search path "release-group/" and the reply array key "release-groups".
        return "release-group";
    }

    @Override
    protected String getDetailsInclude() {
        // Asks the details request for artist credits, releases and genres.
        return "artist-credits+releases+genres";
    }

    @Override
    protected SourceProduct parseItem(JSONObject item) {
        // getString throws when an item has no id, failing the whole search parse.
        String id = item.getString("id");
        String artist = artistCredit(item);
        // The suggestion image link is built from the id alone, so it is set whether or not a
        // cover exists.
        SourceProduct product = new SourceProduct(id, item.optString("title"), artist,
                "https://coverartarchive.org/release-group/" + id + "/front-250");
        product.addValue("Title", item.optString("title", null));
        product.addValue("Artist", artist);
        product.addValue("Type", item.optString("primary-type", null));
        product.addValue("Release date", item.optString("first-release-date", null));
        return product;
    }

    @Override
    protected void parseDetails(JSONObject details, SourceProduct product) throws IOException {
        // Added before any request, so the cover link is set even if the release request fails.
        product.addValue("Cover", "https://coverartarchive.org/release-group/" + product.getId() + "/front");
        JSONArray releases = details.optJSONArray("releases");
        // Only the first release listed is read for tracks; no releases means no Tracks value.
        if (releases != null && releases.length() > 0) {
            // A second request; a failed reply gives null and leaves the track list empty, and
            // Tracks is stored as "".
            JSONObject release = getJson("release/" + releases.getJSONObject(0).getString("id") + "?inc=recordings");
            JSONArray media = release != null ? release.optJSONArray("media") : null;
            List<String> tracks = new ArrayList<>();
            // Walks every medium in order, so tracks of a two-disc release appear one after the
            // other.
            for (int m = 0; media != null && m < media.length(); m++) {
                JSONArray list = media.getJSONObject(m).optJSONArray("tracks");
                for (int t = 0; list != null && t < list.length(); t++) {
                    tracks.add(list.getJSONObject(t).optString("title"));
                }
            }
            // One title per line, e.g. "Intro\nSong".
            product.addValue("Tracks", String.join("\n", tracks));
        }
    }
}
