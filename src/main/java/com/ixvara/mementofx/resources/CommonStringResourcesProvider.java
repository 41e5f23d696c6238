/*
 * Supplies the shared string bundle in the language that LanguageManager reports, read from
 * properties files.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.resources.CommonStrings;

import java.util.ResourceBundle;

/**
 * Strings of the language chosen in LanguageManager; ResourceBundle falls back to the base file.
 */
public class CommonStringResourcesProvider implements CommonStrings.IStringResourcesProvider {
    /**
     * Looks the locale up on each call, so it follows the language currently stored.
     */
    @Override
    public ResourceBundle getBundle() {
        // No fallback to the system locale: English, with no file of its own, must come from the base file.
        return ResourceBundle.getBundle(CommonStrings.BUNDLE, LanguageManager.GET.getLangLocale(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
}
