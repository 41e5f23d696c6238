/*
 * Loads the map from a bundled HTML page in English and can re-register its own web engine as the
 * JavaScript runtime default.
 */
package com.ixvara.mementofx.map;

import com.dlsc.gmapsfx.GoogleMapView;
import com.dlsc.gmapsfx.javascript.JavascriptRuntime;

public class MyGoogleMapView extends GoogleMapView {
    public MyGoogleMapView() {
        super("/html/google_map.html", "en", "", false);
    }

    public void restoreScriptEngine() {
        JavascriptRuntime.setDefaultWebEngine(webengine);
    }
}
