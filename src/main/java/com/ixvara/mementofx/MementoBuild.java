/*
 * Decides the build variant once, when the class is loaded, and exposes it through the static
 * field type. Each variant carries the class path of its window icon.
 */
package com.ixvara.mementofx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build variant, read from "build_type" in /settings.properties (FULL when absent). The THIN
 * build shows a reduced welcome screen.
 */
public class MementoBuild {

    public enum MementoBuildType {
        FULL("/images/app/app_icon.png"),
        THIN("/images/app/app_icon_thin.png");

        private final String icon;

        MementoBuildType(String icon) {
            this.icon = icon;
        }

        /**
         * Class path of the window icon.
         */
        public String getIcon() {
            return icon;
        }
    }

    public static final MementoBuildType type = readType();

    private static MementoBuildType readType() {
        Properties settings = new Properties();
        // A missing resource gives a null stream, and a read error is swallowed; both leave the
        // properties empty, which falls through to FULL.
        try (InputStream in = MementoBuild.class.getResourceAsStream("/settings.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException ignore) {
        }
        // Case is ignored, so thin or THIN both give THIN; any other value, or no value, gives
        // FULL.
        return "thin".equalsIgnoreCase(settings.getProperty("build_type")) ? MementoBuildType.THIN : MementoBuildType.FULL;
    }
}
