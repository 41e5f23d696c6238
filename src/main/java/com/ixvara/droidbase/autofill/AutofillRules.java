/*
 * getJson writes the rules and fromJson reads them back, so the JSON keys in both must stay in
 * step. The mapping is a LinkedHashMap, so mappings keep the order they were added in. Field
 * numbers are stored as strings, so removal compares text.
 */
package com.ixvara.droidbase.autofill;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixvara.droidbase.utils.CommonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Autofill settings of one text field: the source, its options, the language, and which source
 * field (by full code) fills which field of the entry (by number, kept as text).
 */
public class AutofillRules {
    public String _sourceCode;
    public Map<String, String> _autoFillMap = new LinkedHashMap<>();
    public String optionsJson;
    public String lang;

    public String getSourceCode() {
        return _sourceCode;
    }

    public Map<String, String> getAutofillMap() {
        return _autoFillMap;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    /** The options JSON read as the given type; null when there are none or they are unreadable. */
    public <T> T getOptions(Class<T> type) {
        if (getOptionsJson() == null) {
            return null;
        }
        try {
            // Malformed text, or JSON that does not fit the type, raises JsonSyntaxException,
            // which becomes null.
            return new Gson().fromJson(getOptionsJson(), type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public void addAutoFillField(String key, int fieldNumber) {
        // A key maps to one field only: adding the same key again points it at the new number,
        // while several keys may share one number.
        _autoFillMap.put(key, String.valueOf(fieldNumber));
    }

    /** Drops every mapping into the given field; true when one was dropped. */
    public boolean removeFieldNumber(int fieldNumber) {
        // Compares text: field 3 removes the values "3" but would leave "03".
        return _autoFillMap.values().removeIf(v -> v.equals(String.valueOf(fieldNumber)));
    }

    /**
     * The chosen language when the source offers it, else the system language when offered, else
     * the source's first language.
     */
    public String getLang(List<String> languages) {
        if (lang != null && languages.contains(lang)) {
            return lang;
        }
        // Example: with languages [en, de], lang "fr" and a German default locale this gives "de";
        // with [en] it gives "en"; with an empty list it gives null.
        String system = Locale.getDefault().getLanguage();
        return languages.contains(system) ? system : (languages.isEmpty() ? null : languages.get(0));
    }

    public String getJson() {
        // org.json's put drops a key whose value is null, so unset fields are left out, and
        // fromJson's optString defaults bring them back as null.
        return new JSONObject()
                .put("source_code", _sourceCode)
                .put("fill_map_2", CommonUtils.mapToJSON(_autoFillMap))
                .put("extra_options", optionsJson)
                .put("lang", lang)
                .toString();
    }

    /** Null for empty or unreadable JSON. */
    public static AutofillRules fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            AutofillRules rules = new AutofillRules();
            rules._sourceCode = obj.optString("source_code", null);
            if (obj.has("fill_map_2")) {
                // Without fill_map_2 the new object keeps its empty map rather than null.
                rules._autoFillMap = CommonUtils.JSONToMap(obj.getJSONArray("fill_map_2"));
            }
            rules.optionsJson = obj.optString("extra_options", null);
            rules.lang = obj.optString("lang", null);
            return rules;
        } catch (JSONException e) {
            return null;
        }
    }
}
