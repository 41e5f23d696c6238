/*
 * Runs application initialisation in a background service while the splash screen shows, then
 * calls the given callback on success. On failure, a dialog lets the user exit the application or
 * restart the service in database recovery mode.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.InitAppService;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.dialogs.InitExceptionDialog;
import com.ixvara.resources.CommonStrings;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;

public class SplashScreenController extends BorderPane {
    public ProgressBar progress;
    public Label version, appNameLabel;

    public void init(Runnable onLoadFinished) {
        InitAppService initAppService = new InitAppService();
        initAppService.start();
        initAppService.setOnSucceeded(event -> onLoadFinished.run());
        initAppService.setOnFailed(event -> {
            new InitExceptionDialog(initAppService.getException()).showAndWait().ifPresent(b -> {
                if (b.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
                    Platform.exit();
                } else {
                    // Any answer other than cancel retries the whole initialisation with recovery
                    // mode switched on.
                    initAppService.setDatabaseRecoveryMode(true);
                    initAppService.restart();
                }
            });
        });
        // The version label joins the localised caption with the "version" entry from the
        // application's properties.
        version.setText(CommonStrings.getString("version") + " " + MementoApp.app.getProperties().getProperty("version"));
    }
}
