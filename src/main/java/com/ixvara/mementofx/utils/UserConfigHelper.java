/*
 * Wraps a Properties object of user settings, giving typed getters with defaults and setters for
 * individual keys. Getters only read the in-memory object. Each setter updates its keys and then
 * calls save, which writes the whole Properties object to config.properties in the app directory.
 * isHaveThemeSettings and obtainDefaultTheme let callers choose between a saved theme and one
 * derived from the OS.
 */
package com.ixvara.mementofx.utils;

import com.jthemedetecor.OsThemeDetector;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;

public class UserConfigHelper {
    public static final String CONFIG_LOG_LEVEL = "log_level";
    public static final String CONFIG_ENTRY_SAVE_CHECK_UNIQUE = "entry_save_check_unique";

    private static final Logger log = Logger.getLogger(UserConfigHelper.class.getName());
    Properties userConfig;

    public UserConfigHelper(Properties userConfig) {
        this.userConfig = userConfig;
    }

    /**
     * BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case; a missing key reads as
     * false.
     */
    public boolean isBetaChannel() {
        return BooleanUtils.toBoolean(userConfig.getProperty("update_beta_channel", "false"));
    }

    public void setBetaChannel(boolean value) {
        userConfig.setProperty("update_beta_channel", BooleanUtils.toStringTrueFalse(value));
        save();
    }

    /**
     * Only the exact string "true" counts, so "TRUE" or "yes" read as false, while a missing key
     * reads as true.
     */
    public boolean isSaveEntryCheckUnique() {
        return "true".equals(userConfig.getProperty(CONFIG_ENTRY_SAVE_CHECK_UNIQUE, "true"));
    }

    /**
     * An unknown theme name keeps BOOTSTRAP. A missing or non-numeric font size, such as "abc",
     * becomes 14.
     */
    public MementoThemeSettings getTheme() {
        MementoTheme theme = MementoTheme.BOOTSTRAP;
        try {
            theme = MementoTheme.valueOf(userConfig.getProperty("ui_theme", MementoTheme.BOOTSTRAP.name()));
        } catch (IllegalArgumentException ex) {
            //ignore invalid value
        }
        return new MementoThemeSettings(theme,
                userConfig.getProperty("ui_theme_font", "Default"),
                NumberUtils.toInt(userConfig.getProperty("ui_theme_font_size"), 14));
    }

    public String getLanguage() {
        return userConfig.getProperty("language");
    }

    public void setLanguage(String languageTag) {
        userConfig.setProperty("language", languageTag);
        save();
    }

    /**
     * getTheme always returns settings, so this is the way to tell a saved theme from the built-in
     * defaults.
     */
    public boolean isHaveThemeSettings() {
        return userConfig.containsKey("ui_theme");
    }

    /**
     * A dark OS theme gives CUPERTINO_DARK; a light theme, or any exception during detection,
     * gives CUPERTINO_LIGHT. Both use the "Default" font at size 14, and nothing is saved.
     */
    public MementoThemeSettings obtainDefaultTheme() {
        try {
            var detector = OsThemeDetector.getDetector();
            if (detector.isDark()) {
                return new MementoThemeSettings(MementoTheme.CUPERTINO_DARK, "Default", 14);
            }
        } catch (Exception e) {
            //ignore
        }
        return new MementoThemeSettings(MementoTheme.CUPERTINO_LIGHT, "Default", 14);
    }

    public void setTheme(MementoThemeSettings value) {
        userConfig.setProperty("ui_theme", value.getTheme().name());
        userConfig.setProperty("ui_theme_font", value.getFontFamily());
        userConfig.setProperty("ui_theme_font_size", String.valueOf(value.getFontSize()));
        save();
    }

    /**
     * A write failure is only logged, and the in-memory values keep the change.
     */
    public void save() {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        try(FileOutputStream os = new FileOutputStream(configFile)) {
            userConfig.store(os, null);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save user config to " + configFile.getPath(), e);
        }
    }
}
