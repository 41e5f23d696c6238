package com.ixvara.mementofx.resources;

import com.ixvara.resources.CommonStrings;

import java.util.ResourceBundle;

/**
 * Strings of the language chosen in LanguageManager; ResourceBundle falls back to the base file.
 */
public class CommonStringResourcesProvider implements CommonStrings.IStringResourcesProvider {
    @Override
    public ResourceBundle getBundle() {
        return ResourceBundle.getBundle(CommonStrings.BUNDLE, LanguageManager.GET.getLangLocale());
    }
}
