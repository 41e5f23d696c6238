/*
 * Checks CommonStrings lookups against its default bundle, that an unknown key comes back as the
 * key itself, and that GET.init swaps the bundle provider.
 */
package com.ixvara.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class CommonStringsTest {
    @Test
    void looksUpTextByKey() {
        assertEquals("Delete", CommonStrings.getString("delete"));
        assertEquals("Delete rule \"Nightly\"?", String.format(CommonStrings.getString("auto.rule.delete.confirmation"), "Nightly"));
    }

    @Test
    void unknownKeyShowsTheKeyAndProviderIsUsed() {
        assertEquals("no.such.key", CommonStrings.getString("no.such.key"));
        // The current bundle is kept so the finally block puts it back; otherwise later lookups
        // would see "Remove".
        ResourceBundle bundle = CommonStrings.getBundle();
        try {
            CommonStrings.GET.init(() -> new java.util.ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[][]{{"delete", "Remove"}};
                }
            });
            assertEquals("Remove", CommonStrings.getString("delete"));
        } finally {
            CommonStrings.GET.init(() -> bundle);
        }
    }
}
