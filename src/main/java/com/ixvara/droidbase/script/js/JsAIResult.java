/*
 * Wraps AI reply text for scripts. Converting it to a primitive or a string gives the raw text.
 * asJson finds a JSON block inside the text and turns it into a script array or object created in
 * this object's scope.
 */
package com.ixvara.droidbase.script.js;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JsAIResult extends ScriptableObject {
    private String result;

    public JsAIResult() {
    }

    public JsAIResult(String result) {
        this.result = result;
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return this.result;
    }

    @Override
    public String getClassName() {
        return "AIResult";
    }

    @Override
    public String toString() {
        return this.result;
    }

    /**
     * Greedy and DOTALL, the match starts at the first { or [ and runs to the last matching closer
     * across lines. For example, "Sure: {\"a\":1} done" yields {"a":1}.
     */
    private final static Pattern SIMPLE_JSON_PATTERN = Pattern.compile("(\\{.*\\}|\\[.*\\])", Pattern.DOTALL);
    @JSFunction
    public Scriptable asJson() {
        // A missing reply gives null rather than an empty object.
        if (this.result == null) return null;

        Matcher matcher = SIMPLE_JSON_PATTERN.matcher(this.result);
        if (matcher.find()) {
            String text = matcher.group(1);
            if (text.startsWith("[")) {
                // Each element is converted with Context.javaToJS and placed in a new script
                // array.
                JSONArray array = new JSONArray(text);
                Object[] items = new Object[array.length()];
                for (int k = 0; k < items.length; k++) items[k] = Context.javaToJS(array.get(k), this);
                return Context.getCurrentContext().newArray(this, items);
            }
            // Text that is not valid JSON makes the org.json constructor throw a JSONException.
            JSONObject json = new JSONObject(text);
            // Only the top-level keys are copied; each value goes through javaToJS.
            Scriptable map = Context.getCurrentContext().newObject(this);
            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String key = i.next();
                map.put(key, map, Context.javaToJS(json.get(key), map));
            }
            return map;
        }
        // Null when the reply contains no { or [ block.
        return null;
    }
}
