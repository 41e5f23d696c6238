/*
 * Shows a wrapping, resizable text area holding the given text and returns its edited content on
 * OK.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

/**
 * Edits a multi-line text; the result is the text on OK.
 */
public class TextAreaDialog extends Dialog<String> {

    public TextAreaDialog(String text) {
        TextArea textArea = new TextArea(text);
        textArea.setWrapText(true);
        textArea.setPrefSize(450, 200);
        getDialogPane().setContent(textArea);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        setResizable(true);
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        // Cancel or closing the window gives null, which a caller can tell apart from an emptied
        // text.
        setResultConverter(b -> b == ButtonType.OK ? textArea.getText() : null);
    }
}
