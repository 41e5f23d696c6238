// Stand-in for the Leaflet map library's ZoomControlConfig (the real library is served by no
// registry reachable here): whether and where the zoom buttons show.
package de.saring.leafletmap;

public class ZoomControlConfig {
    final boolean show;
    final ControlPosition position;

    public ZoomControlConfig(boolean show, ControlPosition position) {
        this.show = show;
        this.position = position;
    }
}
