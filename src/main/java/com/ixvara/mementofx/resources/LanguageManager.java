/*
 * Singleton that reads and stores the interface language as a language tag in the user config,
 * limited to the listed locales.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.mementofx.MementoApp;

import java.util.Arrays;
import java.util.Locale;

/**
 * The UI language, kept in the user config. Only languages with a strings file are offered.
 */
public enum LanguageManager {
    GET;

    private static final Locale[] LANGUAGES = {Locale.ENGLISH, Locale.GERMAN};

    public Locale[] getLanguages() {
        return LANGUAGES.clone();
    }

    public Locale getLangLocale() {
        String tag = MementoApp.app != null ? MementoApp.app.getUserConfigHelper().getLanguage() : null;
        // Matches the stored tag exactly: "de" gives German, while "de-DE", no tag or no running
        // app give English.
        return Arrays.stream(LANGUAGES).filter(l -> l.toLanguageTag().equals(tag)).findFirst().orElse(Locale.ENGLISH);
    }

    public void selectLang(Locale locale) {
        MementoApp.app.getUserConfigHelper().setLanguage(locale.toLanguageTag());
    }
}
