/*
 * Copies the list's items into a Rhino NativeArray at construction, so later changes to the Java
 * list are not seen. With a scope, the array gets that scope's Array prototype and parent, which
 * supplies the array methods. getDefaultValue builds the joined string when a formatter is set.
 */
package com.ixvara.droidbase.script.js;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

/**
 * A Java list handed to scripts as a real JavaScript array (index, length, for-of, map...). With a
 * formatter set, its string form joins the formatted items with ", ".
 */
public class ScriptableList extends NativeArray {
    private Function<Object, String> formatter;

    public ScriptableList(Scriptable scope, List<?> list) {
        super(list.toArray());
        if (scope != null) {
            ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Array);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList() {
        // NativeArray implements List, so the array itself is returned, not a copy.
        return this;
    }

    public void setFormatter(Function<Object, String> formatter) {
        this.formatter = formatter;
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        // A number hint, or having no formatter, falls back to the array's usual conversion.
        if (formatter != null && (hint == null || hint == ScriptRuntime.StringClass)) {
            return stream().map(formatter).collect(Collectors.joining(", "));
        }
        return super.getDefaultValue(hint);
    }
}
