/*
 * Exposes a user's username and full name to Rhino scripts. Users link through next into a chain
 * that scripts walk with hasNext and next. The host fills each object with init from a
 * UserProfileModel3 and links them with setNext. The primitive value is the username.
 */
package com.ixvara.droidbase.script.js;

import com.ixvara.memento.client3.model.UserProfileModel3;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSUsers extends ScriptableObject implements IJsObtain {

    private String username;
    private String fullName;

    private JSUsers next;

    /**
     * Copies the two values at this moment, so later changes to the profile are not seen.
     */
    public void init(UserProfileModel3 profile) {
        this.username = profile.getUsername();
        this.fullName = profile.getName();
    }

    /**
     * Unlike JSGeolocations.setNext, this returns nothing, so links cannot be chained in one
     * expression.
     */
    public void setNext(JSUsers next) {
        this.next = next;
    }

    @JSGetter
    public Boolean hasNext(){
        return next != null;
    }

    @JSGetter
    public JSUsers next(){
        return next;
    }

    @JSGetter
    public String fullName(){
        return fullName;
    }

    @JSGetter
    public String username(){
        return username;
    }

    @Override
    public String getClassName() {
        return "JSUsers";
    }

    @Override
    public String toString() {
        return username;
    }

    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }

    @Override
    @JSFunction
    public Object obtain(String name){
        if("hasNext".equals(name)){
            return hasNext();
        } else if("next".equals(name)){
            return next();
        } else if("fullName".equals(name)){
            return fullName();
        } else if("username".equals(name)){
            return username();
        }
        return null;
    }

}
