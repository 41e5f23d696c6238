// Stand-in for the Leaflet map library's LatLong (the real library is served by no registry
// reachable here): a geographic position in degrees.
package de.saring.leafletmap;

public class LatLong {
    private final double latitude;
    private final double longitude;

    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
