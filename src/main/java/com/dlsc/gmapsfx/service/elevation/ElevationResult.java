/*
 * Wraps a JavaScript google.maps.ElevationResult object, reading its elevation and resolution from
 * the underlying object on each call and caching the location wrapper after the first call.
 */
package com.dlsc.gmapsfx.service.elevation;

import com.dlsc.gmapsfx.javascript.JavascriptObject;
import com.dlsc.gmapsfx.javascript.object.LatLong;

import netscape.javascript.JSObject;

public class ElevationResult extends JavascriptObject {

    private LatLong location;

    public ElevationResult(JSObject result) {
        super("google.maps.ElevationResult", result);
    }

    public double getElevation() {
        return (Double) getJSObject().getMember("elevation");
    }

    /**
     * The LatLong wrapper is created once and reused on later calls.
     */
    public LatLong getLocation() {
        if ( location == null ) {
            location = new LatLong((JSObject) getJSObject().getMember("location"));
        }
        return location;
    }

    public double getResolution() {
        return (Double) getJSObject().getMember("resolution");
    }
}
