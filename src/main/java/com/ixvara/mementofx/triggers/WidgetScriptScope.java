/*
 * A script scope for widgets: it carries a library filter that initObjects hands to the library
 * object, a random id for each instance, an initialized flag and a map of node values. javaResult
 * turns a script result into something Java can display.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.Context;

public class WidgetScriptScope extends TriggerScriptScope {

    private LibraryFilter filter;
    private boolean initialized = false;
    public Map<String,Object> nodesValues = new HashMap<>();

    public final String id;

    public WidgetScriptScope(LocalLibrary library, LibraryFilter filter) {
        super(library);
        this.filter = filter;
        id = UUID.randomUUID().toString();
    }


    /**
     * initObjects reads the filter when it runs, so a filter set afterwards reaches the library
     * object only on the next initObjects call.
     */
    public void setFilter(LibraryFilter filter){
        this.filter = filter;
    }


    /**
     * Exceptions become their localized message, JsUIView results pass through unchanged, and
     * anything else goes through Rhino's toString.
     */
    public Object javaResult(Object result){
        if (result instanceof Exception){
            return (((Exception) result).getLocalizedMessage());
        } if (result instanceof JsUIView)
            return result;
        return Context.toString(result);
    }

    @Override
    protected void initObjects() {
        super.initObjects();
        jsLibrary.setFilter(filter);
    }

    /**
     * Forwards the start only when a UI object exists.
     */
    public void onStart() {
        if (jsUI != null) {
            jsUI.onStart();
        }
    }


    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
