/*
 * Shows an information alert with the app name and version, the build number and time from the
 * app's properties, and the running Java and JavaFX versions.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.Properties;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * The program's version, build and Java runtime.
 */
public class AboutDialog extends Alert {

    public AboutDialog() {
        super(AlertType.INFORMATION, null, ButtonType.CLOSE);
        Properties p = MementoApp.app.getProperties();
        setTitle(CommonStrings.getString("about"));
        setHeaderText(CommonStrings.getString("app_name") + " " + p.getProperty("version"));
        setContentText(CommonStrings.getString("about.build") + " " + p.getProperty("build_number") + " (" + p.getProperty("build_time") + ")\n"
                + "Java " + System.getProperty("java.version") + ", JavaFX " + System.getProperty("javafx.runtime.version"));
        // MementoApp.app must be set here, since its properties are read above.
        MementoApp.app.initTheme(this);
    }
}
