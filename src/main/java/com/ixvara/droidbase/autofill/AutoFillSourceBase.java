/*
 * Subclasses register their fields with addField and name themselves through getCode;
 * listSourceFields then offers that one shared list. getFieldFullCode and extractFieldCode convert
 * between a field id and the stored mapping key. The support, language and extra-request methods
 * return defaults that a source overrides when it behaves differently.
 */
package com.ixvara.droidbase.autofill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An autofill source: its code, the fields it offers and, for some, a language option and an
 * extra request made for the chosen product. Mapping keys are full codes "source code:field id".
 */
public abstract class AutoFillSourceBase {
    private static final String CODE_DELIMITER = ":";

    private final List<AutoFillSourceField> fields = new ArrayList<>();

    /** A catalog search that failed in a way the user should see. */
    public static class ProductSearchException extends Exception {
        public ProductSearchException(String message) {
            super(message);
        }
    }

    public abstract String getCode();

    protected final void addField(String fieldId, Class<?>... types) {
        fields.add(new AutoFillSourceField(fieldId, types));
    }

    /**
     * Returns the live list, not a copy, and ignores rules here; a subclass can override it to
     * vary the fields by rules.
     */
    public List<AutoFillSourceField> listSourceFields(AutofillRules rules) {
        return fields;
    }

    public boolean isSupport() {
        return true;
    }

    public boolean isSupportLangOption() {
        return false;
    }

    public List<String> listLanguages() {
        return Collections.emptyList();
    }

    public boolean isHaveExtraRequest(Object executionContext) {
        return false;
    }

    public String getFieldFullCode(AutoFillSourceField field) {
        return getCode() + CODE_DELIMITER + field.getId();
    }

    /**
     * Cuts at the first colon only: "bgg:Name" gives "Name", "a:b:c" gives "b:c", and a code
     * without a colon is returned whole.
     */
    public static String extractFieldCode(String fullCode) {
        int i = fullCode.indexOf(CODE_DELIMITER);
        return i >= 0 ? fullCode.substring(i + 1) : fullCode;
    }
}
