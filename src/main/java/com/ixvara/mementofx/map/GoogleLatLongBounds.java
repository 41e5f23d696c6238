/*
 * Extends map bounds with its own count of added points and a running box of minimum and maximum
 * coordinates, from which getCenter takes the midpoint.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.dlsc.gmapsfx.javascript.object.LatLongBounds;

/**
 * Bounds that also count the points they were extended by and know their centre.
 */
public class GoogleLatLongBounds extends LatLongBounds {
    private int countPoints;
    private double minLat, maxLat, minLng, maxLng;

    @Override
    public void extend(LatLong point) {
        super.extend(point);
        // The post-increment tests the count before adding one, so the first point sets all four
        // limits rather than being compared with zeros.
        if (countPoints++ == 0) {
            minLat = maxLat = point.getLatitude();
            minLng = maxLng = point.getLongitude();
        } else {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLng = Math.min(minLng, point.getLongitude());
            maxLng = Math.max(maxLng, point.getLongitude());
        }
    }

    public int getCountPoints() {
        return countPoints;
    }

    /** Null before any point was added. */
    public LatLong getCenter() {
        // The box midpoint: latitudes 10 and 20 with longitudes 30 and 50 give a centre at 15, 40.
        return countPoints == 0 ? null : new LatLong((minLat + maxLat) / 2, (minLng + maxLng) / 2);
    }
}
