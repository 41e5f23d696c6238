/*
 * Shows a warning alert with the given title, header and text and a Close button, and blocks until
 * it is dismissed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Tells that this version of the program is too old for a library and how to go on.
 */
public class OldVersionMessageDialog {

    public static void showMessage(String title, String header, String text) {
        Alert alert = new Alert(Alert.AlertType.WARNING, text, ButtonType.CLOSE);
        alert.setTitle(title);
        alert.setHeaderText(header);
        // The theme is applied before showAndWait, so the alert opens already styled.
        MementoApp.app.initTheme(alert);
        alert.showAndWait();
    }
}
