/*
 * Map options that turn off the full-screen and map-type controls as soon as an instance is
 * created.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.javascript.object.MapOptions;

/**
 * Map options for a map inside the application's web view: no full-screen button (a web view
 * cannot leave its window) and no shortcut to the map type menu.
 */
public class GoogleMapOptions extends MapOptions {

    public GoogleMapOptions() {
        fullscreenControl(false);
        mapTypeControl(false);
    }
}
