/*
 * Wraps one SQL query for scripts and runs it against ShadowDatabase whenever a script asks for
 * the result as a string, number, row objects or entries. init must set the query and access
 * checker before any as-method is used; both are passed on each call, so every call runs the query
 * again. Database errors reach scripts as JavaScript Error objects.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.triggers.objects.JSEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JSSQL extends ScriptableObject {
    private String query;
    private Function<String, Boolean> accessChecker;

    public void init(String query, Function<String, Boolean> accessChecker) {
        this.query = query;
        this.accessChecker = accessChecker;
    }

    @Override
    public String getClassName() {
        return "SQLWrapper";
    }

    @JSFunction
    public String asString() {
        try {
            return ShadowDatabase.get().queryString(query, accessChecker);
        } catch (ShadowDatabase.ShadowDatabaseException e) {
            // Database errors become JavaScript errors with the database message after "SQL Error: ",
            // which a script's catch receives.
            throw ScriptRuntime.constructError("Error", "SQL Error: " + e.getMessage());
        }
    }

    @JSFunction
    public Double asDouble() {
        try {
            return ShadowDatabase.get().queryDouble(query, accessChecker);
        } catch (ShadowDatabase.ShadowDatabaseException e) {
            throw ScriptRuntime.constructError("Error", "SQL Error: " + e.getMessage());
        }
    }

    /**
     * The result is a Long, so values beyond int range still fit.
     */
    @JSFunction
    public Long asInt() {
        try {
            return ShadowDatabase.get().queryInt(query, accessChecker);
        } catch (ShadowDatabase.ShadowDatabaseException e) {
            throw ScriptRuntime.constructError("Error", "SQL Error: " + e.getMessage());
        }
    }

    @JSFunction
    public ScriptableList asObjects() {
        try {
            List<Scriptable> list = new ArrayList<>();
            for (Map<String, Object> row : ShadowDatabase.get().queryObjects(query, accessChecker)) {
                // Each row becomes a plain script object created in this object's scope, one
                // property per column with values converted by Context.javaToJS; the row
                // {title=Pen, qty=2} yields an object with title and qty.
                Scriptable object = Context.getCurrentContext().newObject(this);
                row.forEach((k, v) -> object.put(k, object, Context.javaToJS(v, object)));
                list.add(object);
            }
            return new ScriptableList(this, list);
        } catch (Exception e) {
            throw ScriptRuntime.constructError("Error", "SQL Error: " + e.getMessage());
        }
    }

    @JSFunction
    public ScriptableList asEntries() {
        try {
            return new ScriptableList(this,
                ShadowDatabase.get().querySQLEntries(query, accessChecker).stream()
                    .map(e -> JSEntry.create(e.item(), JSSQL.this))
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            throw ScriptRuntime.constructError("Error", "SQL Error: " + e.getMessage());
        }
    }
}
