/*
 * Exposes a location (latitude, longitude, optional address) to Rhino scripts as a read-only
 * object. Locations link through next into a singly linked chain that scripts walk with hasNext
 * and next. The annotated getters appear as JS properties, and obtain returns the same values by
 * name. Converting the object to a primitive gives the address, or "lat,lng" when there is no
 * address.
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSGeolocations extends ScriptableObject {

    private double lat;
    private double lng;
    private String address;

    /**
     * The next location in the chain; null ends it.
     */
    private JSGeolocations next;

    public JSGeolocations(){

    }

    public JSGeolocations(double lat, double lng, String address){
        this.lat        = lat;
        this.lng        = lng;
        this.address    = address;
    }

    /**
     * Returns this so links can be built in one expression, such as new JSGeolocations(a, b,
     * c).setNext(other).
     */
    public JSGeolocations setNext(JSGeolocations next){
        this.next = next;
        return this;
    }

    @JSGetter
    public Double lat() {
        return lat;
    }

    @JSGetter
    public Double lng() {
        return lng;
    }

    @JSGetter
    public String address() {
        return address;
    }

    @JSGetter
    public Boolean hasNext(){
        return next != null;
    }

    @JSGetter
    public JSGeolocations next(){
        return next;
    }

    @Override
    public String getClassName() {
        return "JSGeolocation";
    }

    @Override
    public String toString() {
        // For example, with no address and lat 1.5, lng 2.0, this gives "1.5,2.0".
        return address != null ? address : String.valueOf(lat)+","+String.valueOf(lng);
    }

    /**
     * Rhino calls this when a script needs a primitive, so string use and comparisons see the
     * toString text.
     */
    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }

    @JSFunction
    public Object obtain(String name){
        if("lat".equals(name)){
            return lat();
        } else if("lng".equals(name)){
            return lng();
        } else if("address".equals(name)){
            return address();
        } else if("hasNext".equals(name)){
            return hasNext();
        } else if("next".equals(name)){
            return next();
        }
        return null;
    }
}
