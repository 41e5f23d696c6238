/*
 * Builds and shows a modal prompt for a hyperlink's URL and display text, and returns both trimmed
 * once the user confirms. One static call creates the dialog, wires up focus, validation and
 * result conversion, and then blocks in showAndWait until the dialog closes.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.Pair;

public class InsertWebLinkDialog {

    public static Optional<Pair<String, String>> showDialog(String defaultName, String defaultUrl){
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle(CommonStrings.getString("markdown.action.link.web"));
        dialog.setHeaderText(null);
        MementoApp.app.initTheme(dialog);
        dialog.getDialogPane().getButtonTypes().addAll( ButtonType.CANCEL, ButtonType.OK);
        final VBox content = new VBox(10);
        content.setPrefWidth(400);
        content.setPadding(new Insets(10));

        TextField name = new TextField(defaultName);
        TextField url = new TextField(defaultUrl);
        url.setPromptText("https://");

        // Focus is requested later on the FX thread, after the dialog is shown, so that it takes
        // effect and the caret sits after any prefilled URL.
        Platform.runLater(()->{
            url.requestFocus();
            url.positionCaret(url.getText().length());
        });

        content.getChildren().addAll(new Label( CommonStrings.getString("markdown.action.link.url")), url,
                new Label(CommonStrings.getString("markdown.action.link.text")), name);
        dialog.getDialogPane().setContent(content);

        final Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled only while the URL field is empty; a URL made only of spaces still
        // enables it and comes back as an empty string after trimming.
        ok.disableProperty().bind(url.textProperty().isEmpty());

        dialog.setResultConverter(new Callback<ButtonType, Pair<String, String>>() {
            @Override
            public Pair<String, String> call(ButtonType button) {
                // The pair holds the name first and the URL second; Cancel yields null, which
                // showAndWait turns into an empty Optional.
                if (button == ButtonType.OK) {
                    return new Pair<>( name.getText().trim(), url.getText().trim());
                }
                return null;
            }
        });
        return dialog.showAndWait();
    }

}
