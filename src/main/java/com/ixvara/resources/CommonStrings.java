/*
 * Looks up display texts in a ResourceBundle that comes from a replaceable provider held on the
 * single constant GET. The static getters read GET's provider on every call, so a provider passed
 * to init applies to every later lookup.
 */
package com.ixvara.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Resolves string keys to display texts through the provider given to init. Until then the
 * base strings bundle is used. A key with no text is returned as it is.
 */
public enum CommonStrings {
    GET;

    public interface IStringResourcesProvider {
        ResourceBundle getBundle();
    }

    private static final Logger log = Logger.getLogger(CommonStrings.class.getName());
    public static final String BUNDLE = "strings.strings";

    /**
     * The default provider asks ResourceBundle for the bundle on each call rather than keeping
     * one, so the default locale in force at lookup time decides which bundle is used.
     */
    private IStringResourcesProvider provider = () -> ResourceBundle.getBundle(BUNDLE);

    public void init(IStringResourcesProvider provider) {
        this.provider = provider;
    }

    /**
     * The bundle the texts come from, e.g. for FXML "%key" texts.
     */
    public static ResourceBundle getBundle() {
        return GET.provider.getBundle();
    }

    public static String getString(String key) {
        // A null key gives null instead of the exception ResourceBundle.getString would throw.
        if (key == null) {
            return null;
        }
        try {
            return GET.provider.getBundle().getString(key);
        } catch (MissingResourceException e) {
            log.fine("No string for key " + key);
            // The key itself is shown in place of a missing text. The log entry is at FINE level,
            // so it appears only when this logger is set to FINE or finer.
            return key;
        }
    }
}
