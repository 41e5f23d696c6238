/*
 * Checks that German is among the offered languages and that the German properties bundle defines
 * every key of the root bundle by itself.
 */
package com.ixvara.mementofx.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class GermanStringsTest {
    @Test
    void theOfferedGermanBundleHoldsEveryEnglishKey() {
        assertTrue(List.of(LanguageManager.GET.getLanguages()).contains(Locale.GERMAN));
        // The no-fallback control keeps getBundle from settling on the default locale's bundle, so
        // getLocale equals GERMAN only when a German file is found.
        ResourceBundle german = ResourceBundle.getBundle(CommonStrings.BUNDLE, Locale.GERMAN,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        assertEquals(Locale.GERMAN, german.getLocale());
        // handleGetObject reads the German file's own texts, not the English parent's.
        List<String> missing = ResourceBundle.getBundle(CommonStrings.BUNDLE, Locale.ROOT).keySet().stream()
                .filter(k -> ((PropertyResourceBundle) german).handleGetObject(k) == null).sorted().toList();
        // The missing keys are sorted, so a failure lists them in a stable order.
        assertEquals(List.of(), missing);
    }
}
