/*
 * Builds a Google Maps GeoApiContext set up with the class's API key constant.
 */
package com.ixvara.mementofx.utils;

import com.google.maps.GeoApiContext;

public class GoogleGeoHelper {

    public static final String GOOGLE_MAP_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    public static GeoApiContext createGeoApiContext() {
        return new GeoApiContext.Builder().apiKey(GOOGLE_MAP_KEY).build();
    }
}
