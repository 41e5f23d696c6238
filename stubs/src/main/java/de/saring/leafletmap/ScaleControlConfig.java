// Stand-in for the Leaflet map library's ScaleControlConfig (the real library is served by no
// registry reachable here): whether and where the scale shows, metric or imperial.
package de.saring.leafletmap;

public class ScaleControlConfig {
    final boolean show;
    final ControlPosition position;
    final boolean metric;

    public ScaleControlConfig(boolean show, ControlPosition position, boolean metric) {
        this.show = show;
        this.position = position;
        this.metric = metric;
    }
}
