/*
 * Holds IGDB image metadata and builds image URLs from image_id alone; url, width and height are
 * not used here. IGDBGame uses getOriginalURLs to turn its screenshot list into URLs.
 */
package com.ixvara.droidbase.autofill.igdb.models;

import java.util.ArrayList;
import java.util.List;

public class IGDBImage {
    String url;
    String image_id;

    int width;
    int height;

    /**
     * The "original" URL uses the t_720p size path, not full resolution.
     */
    public String getOriginalURL() {
        return "https://images.igdb.com/igdb/image/upload/t_720p/" + image_id + ".jpg";
    }

    public String getThumbURL() {
        //https://images.igdb.com/igdb/image/upload/t_thumb/co1qfu.jpg
        return "https://images.igdb.com/igdb/image/upload/t_thumb/" + image_id + ".jpg";
    }

    /**
     * Keeps the input order; an empty list gives an empty result.
     */
    public static List<String> getOriginalURLs(List<IGDBImage> images){
        List<String> result = new ArrayList<>();
        for (IGDBImage i : images){
            result.add(i.getOriginalURL());
        }
        return result;
    }
}
