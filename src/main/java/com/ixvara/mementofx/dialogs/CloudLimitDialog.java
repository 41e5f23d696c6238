/*
 * Builds a limit notice with a resource title and plain text. It shows either Cancel plus an
 * upgrade button, or a single Close button.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Tells that a cloud plan limit is reached. With the upgrade button the result is CANCEL or that
 * button, which callers tell apart by its APPLY button data.
 */
public class CloudLimitDialog extends Dialog<ButtonType> {

    public CloudLimitDialog(String titleKey, String text) {
        // The upgrade button is shown by default.
        this(titleKey, text, true);
    }

    public CloudLimitDialog(String titleKey, String text, boolean upgrade) {
        setTitle(CommonStrings.getString(titleKey));
        setHeaderText(null);
        setContentText(text);
        if (upgrade) {
            // With no result converter, a ButtonType dialog returns the pressed button itself.
            getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL,
                    new ButtonType(CommonStrings.getString("limit.upgrade"), ButtonBar.ButtonData.APPLY));
        } else {
            getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        }
        // The theme is applied only when the app instance exists.
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
    }
}
