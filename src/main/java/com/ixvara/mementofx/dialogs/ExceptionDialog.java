package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

/**
 * Shows an error with its stack trace in the expandable part of the dialog.
 */
public class ExceptionDialog extends Alert {

    public ExceptionDialog(Throwable ex) {
        this(ex, ButtonType.CLOSE);
    }

    protected ExceptionDialog(Throwable ex, ButtonType... buttons) {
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
    }
}
