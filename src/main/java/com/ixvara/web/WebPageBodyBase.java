/*
 * Settings shared by web page bodies: an integer field list, title, description, a theme name and
 * optional theme settings. Every field is public, and each setter returns this for chaining.
 */
package com.ixvara.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebPageBodyBase implements Serializable {

    public static final String THEME_SYSTEM = "system";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";

    /**
     * Starts as an empty list, so a new body has no fields rather than null. setFields stores the
     * given list itself.
     */
    public List<Integer> fields = new ArrayList<>();
    public String title;
    public String description;
    /**
     * Defaults to THEME_SYSTEM, and setTheme takes any string.
     */
    public String theme = THEME_SYSTEM;

    /**
     * Stays null until set, because no default WebPageThemeSettings is created.
     */
    public WebPageThemeSettings themeSettings;

    public List<Integer> getFields() {
        return fields;
    }

    /**
     * Returns the base type, so a chain begun on a subclass continues typed as WebPageBodyBase.
     */
    public WebPageBodyBase setFields(List<Integer> fields) {
        this.fields = fields;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public WebPageBodyBase setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public WebPageBodyBase setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTheme() {
        return theme;
    }

    public WebPageBodyBase setTheme(String theme) {
        this.theme = theme;
        return this;
    }

    public WebPageThemeSettings getThemeSettings() {
        return themeSettings;
    }

    public WebPageBodyBase setThemeSettings(WebPageThemeSettings themeSettings) {
        this.themeSettings = themeSettings;
        return this;
    }
}
