/*
 * Holds the library source's options, read from the autofill rules' JSON.
 */
package com.ixvara.mementofx.autofill.library;

import com.ixvara.droidbase.autofill.AutofillRules;

/**
 * Options of the library autofill source, kept as JSON in the rules: the library searched.
 */
public class LibraryRulesJsonOptions {
    /**
     * Null until set, as in the empty options returned for missing rules.
     */
    public String sourceLibUUID;

    /** Empty options when the rules hold none or unreadable ones. */
    public static LibraryRulesJsonOptions fromRules(AutofillRules rules) {
        LibraryRulesJsonOptions options = rules != null ? rules.getOptions(LibraryRulesJsonOptions.class) : null;
        // Never returns null, so callers can read sourceLibUUID directly.
        return options != null ? options : new LibraryRulesJsonOptions();
    }
}
