// Stand-in for the Leaflet map library's MapConfig (the real library is served by no registry
// reachable here): the layers offered, the controls, the first centre, the layer chosen last
// (empty for the first one) and whether markers are clustered.
package de.saring.leafletmap;

import java.util.List;

public class MapConfig {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** The stand-in page draws no tiles, so its layers differ only by their background. */
        public List<String> defaultLayers() {
            return List.of("Plain", "Dark");
        }
    }

    final List<String> layers;
    final ZoomControlConfig zoomControlConfig;
    final ScaleControlConfig scaleControlConfig;
    final LatLong initialCenter;
    final String layer;
    final boolean clustering;

    public MapConfig(List<String> layers, ZoomControlConfig zoomControlConfig, ScaleControlConfig scaleControlConfig,
                     LatLong initialCenter, String layer) {
        this(layers, zoomControlConfig, scaleControlConfig, initialCenter, layer, false);
    }

    public MapConfig(List<String> layers, ZoomControlConfig zoomControlConfig, ScaleControlConfig scaleControlConfig,
                     LatLong initialCenter, String layer, boolean clustering) {
        this.layers = layers;
        this.zoomControlConfig = zoomControlConfig;
        this.scaleControlConfig = scaleControlConfig;
        this.initialCenter = initialCenter;
        this.layer = layer;
        this.clustering = clustering;
    }
}
