/*
 * Reuses the exception view with a Cancel button and a recovery button marked OK_DONE, and
 * replaces the header with the start-up error text.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * A start-up failure. The result is CANCEL (exit) or the recovery button, which restarts the
 * start-up in database recovery mode.
 */
public class InitExceptionDialog extends ExceptionDialog {

    public InitExceptionDialog(Throwable ex) {
        super(ex, ButtonType.CANCEL, new ButtonType(CommonStrings.getString("db.recovery"), ButtonBar.ButtonData.OK_DONE));
        setHeaderText(CommonStrings.getString("error.init"));
    }
}
