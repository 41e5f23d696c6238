/*
 * Shows a password field and an error label. The OK filter hashes the typed text and compares it
 * with the given hash. On a mismatch it keeps the dialog open and shows an error, so only a
 * matching password reaches the result converter.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Asks for an encrypted library's password. OK is refused while the password does not match the
 * library's password hash; the result is the accepted password.
 */
public class EnterLibraryPassDialog extends Dialog<String> {

    public EnterLibraryPassDialog(String passHash) {
        setTitle(CommonStrings.getString("library.password"));
        setHeaderText(CommonStrings.getString("library.password.enter"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        PasswordField pass = new PasswordField();
        Label error = new Label();
        error.setStyle("-fx-text-fill: red;");
        getDialogPane().setContent(new VBox(8, pass, error));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            if (!isRightPass(pass.getText(), passHash)) {
                error.setText(CommonStrings.getString("library.password.wrong"));
                // Selecting the text lets the next attempt overwrite it directly.
                pass.selectAll();
                e.consume();
            }
        });
        setResultConverter(b -> b == ButtonType.OK ? pass.getText() : null);
        // runLater defers the focus request until after the constructor has finished, instead of
        // making it while the field is still being set up.
        Platform.runLater(pass::requestFocus);
    }

    /** The hash is the SHA-256 hex of the password. */
    public static boolean isRightPass(String pass, String passHash) {
        // Either argument being null gives false. The comparison ignores case, so an upper-case
        // hex hash matches too.
        return pass != null && passHash != null && DigestUtils.sha256Hex(pass).equalsIgnoreCase(passHash);
    }
}
