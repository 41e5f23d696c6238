/*
 * Puts the exception's message in the alert body, or its class name when the message is null. The
 * full stack trace is printed into a string and shown in a read-only text area that appears when
 * the dialog is expanded. Subclasses supply their own buttons through the protected constructor.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

/**
 * Shows an error with its stack trace in the expandable part of the dialog.
 */
public class ExceptionDialog extends Alert {

    public ExceptionDialog(Throwable ex) {
        this(ex, ButtonType.CLOSE);
    }

    protected ExceptionDialog(Throwable ex, ButtonType... buttons) {
        // For example, an exception created without a message shows its class name here.
        super(AlertType.ERROR, ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName(), buttons);
        setTitle(CommonStrings.getString("error"));
        setHeaderText(CommonStrings.getString("error.unexpected"));
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        TextArea textArea = new TextArea(sw.toString());
        textArea.setEditable(false);
        textArea.setPrefSize(600, 300);
        getDialogPane().setExpandableContent(textArea);
        setResizable(true);
        // A window manager may keep the size the window had before its first layout pass.
        getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        // runLater makes the resize and re-centring happen after the window is shown, once its
        // content sizes are known.
        setOnShown(e -> Platform.runLater(() -> {
            getDialogPane().getScene().getWindow().sizeToScene();
            getDialogPane().getScene().getWindow().centerOnScreen();
        }));
    }
}
