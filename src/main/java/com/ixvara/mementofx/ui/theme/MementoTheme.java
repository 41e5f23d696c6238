/*
 * Maps each theme choice to an optional AtlantaFX base theme and an ordered list of classpath
 * stylesheets. A caller can take getUserAgentStylesheet as the application-wide user-agent sheet,
 * then call initScene to append the stylesheets to a scene and set the "dark" pseudo-class on its
 * root. The static helpers isDark, isAtlanta and getMatchingSourceCodeHighlightTheme ignore any
 * receiver. They read the currently configured theme through MementoApp.app's user config helper,
 * so that must already be set up when they run.
 */
package com.ixvara.mementofx.ui.theme;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;
import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;
import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import atlantafx.base.theme.Theme;

import com.ixvara.mementofx.MementoApp;

import javafx.css.PseudoClass;
import javafx.scene.Scene;

import javax.annotation.Nullable;

public enum MementoTheme {

    /**
     * CLASSIC and BOOTSTRAP pass a null base theme. They get no user-agent stylesheet, count as
     * neither dark nor Atlanta, and have no highlight theme.
     */
    CLASSIC(null, "/css/common.css", "/css/common_legacy.css", "/css/classic.css"),
    BOOTSTRAP(null, "/css/common.css", "/css/common_legacy.css", "/css/bootstrap3.css"),
    /**
     * Every Atlanta entry uses common.css and common_atlanta.css, then adds the dark or light
     * sheet that matches its base theme's mode.
     */
    CUPERTINO_DARK(new CupertinoDark(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css"),
    CUPERTINO_LIGHT(new CupertinoLight(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_light.css"),
    PRIMER_DARK(new PrimerDark(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css"),
    PRIMER_LIGHT(new PrimerLight(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_light.css"),
    NORD_DARK(new NordDark(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css"),
    NORD_LIGHT(new NordLight(), "/css/common.css",  "/css/common_atlanta.css", "/css/common_atlanta_light.css"),
    DRACULA(new Dracula(), "/css/common.css",  "/css/common_atlanta.css", "/css/common_atlanta_dark.css")
    ;

    private final String[] styles;
    private final Theme rootTheme;

    /**
     * The varargs order is the order in which initScene appends the sheets to the scene.
     */
    MementoTheme(Theme rootTheme, String... styles) {
        this.styles = styles;
        this.rootTheme = rootTheme;
    }

    @Nullable
    public String getUserAgentStylesheet() {
        return rootTheme != null? rootTheme.getUserAgentStylesheet() : null;
    }

    public void initScene(Scene scene)
    {
        for (String css : styles) {
            // A path missing from the classpath makes getResource return null and toExternalForm
            // throw. Each call appends again, so calling twice adds duplicate entries.
            scene.getStylesheets().add(MementoTheme.class.getResource(css).toExternalForm());
        }
        // isDark reads the configured theme, not this constant. The flag therefore matches the
        // receiver only when the receiver is the configured theme.
        scene.getRoot().pseudoClassStateChanged(DARK, isDark());
    }

    public static boolean isDark() {
        final Theme rootTheme = MementoApp.app.getUserConfigHelper().getTheme().getTheme().rootTheme;
        return rootTheme != null && rootTheme.isDarkMode();
    }

    public static boolean isAtlanta() {
        return MementoApp.app.getUserConfigHelper().getTheme().getTheme().rootTheme != null;
    }

    /**
     * Lets stylesheets target dark-mode roots with the ":dark" selector.
     */
    private static final PseudoClass DARK = PseudoClass.getPseudoClass("dark");

    /**
     * Returns null for the legacy themes. Nord and Dracula are matched by the base theme's display
     * name. Any other Atlanta theme falls back by mode, so PRIMER_DARK gives githubDark and
     * CUPERTINO_LIGHT gives githubLight.
     */
    public static HighlightJSTheme getMatchingSourceCodeHighlightTheme() {
        Theme rootTheme = MementoApp.app.getUserConfigHelper().getTheme().getTheme().rootTheme;
        if (rootTheme == null) {
            return null;
        }
        if ("Nord Light".equals(rootTheme.getName())) {
            return HighlightJSTheme.nordLight();
        }
        else if ("Nord Dark".equals(rootTheme.getName())) {
            return HighlightJSTheme.nordDark();
        }
        else if ("Dracula".equals(rootTheme.getName())) {
            return HighlightJSTheme.dracula();
        }
        return rootTheme.isDarkMode()? HighlightJSTheme.githubDark() : HighlightJSTheme.githubLight();
    }
}
