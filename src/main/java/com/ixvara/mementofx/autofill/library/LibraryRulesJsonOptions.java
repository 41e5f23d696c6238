package com.ixvara.mementofx.autofill.library;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixvara.droidbase.autofill.AutofillRules;

/**
 * Options of the library autofill source, kept as JSON in the rules: the library searched.
 */
public class LibraryRulesJsonOptions {
    public String sourceLibUUID;

    /** Empty options when the rules hold none or unreadable ones. */
    public static LibraryRulesJsonOptions fromRules(AutofillRules rules) {
        LibraryRulesJsonOptions options = null;
        if (rules != null && rules.getOptionsJson() != null) {
            try {
                options = new Gson().fromJson(rules.getOptionsJson(), LibraryRulesJsonOptions.class);
            } catch (JsonSyntaxException ignored) {
                // unreadable options count as none
            }
        }
        return options != null ? options : new LibraryRulesJsonOptions();
    }
}
