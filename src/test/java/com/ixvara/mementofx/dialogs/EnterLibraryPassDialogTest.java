/*
 * Checks that the library password dialog compares typed input against a SHA-256 hex digest. A
 * wrong entry must leave the dialog without a result and show the wrong-password message, and a
 * right entry afterwards must yield the typed password. The dialog runs on the FX thread through
 * FxTestSupport.fx. Its content is read by child position: the password field is first and the
 * error label second.
 */
package com.ixvara.mementofx.dialogs;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class EnterLibraryPassDialogTest {
    /**
     * Only this digest reaches the dialog. isRightPass accepts "secret" against it and rejects
     * "Secret", so the comparison is case-sensitive.
     */
    private static final String HASH = DigestUtils.sha256Hex("secret");

    @Test
    void wrongPasswordIsRefused() throws Exception {
        assertTrue(EnterLibraryPassDialog.isRightPass("secret", HASH));
        assertFalse(EnterLibraryPassDialog.isRightPass("Secret", HASH));
        String[] outcome = fx(() -> {
            EnterLibraryPassDialog dialog = new EnterLibraryPassDialog(HASH);
            VBox content = (VBox) dialog.getDialogPane().getContent();
            ((PasswordField) content.getChildren().get(0)).setText("guess");
            dialog.getDialogPane().lookupButton(ButtonType.OK).fireEvent(new ActionEvent());
            // String.valueOf turns a missing result into the text "null", which is the value the
            // assertion below compares.
            String refused = String.valueOf(dialog.getResult());
            String error = ((Label) content.getChildren().get(1)).getText();
            ((PasswordField) content.getChildren().get(0)).setText("secret");
            dialog.getDialogPane().lookupButton(ButtonType.OK).fireEvent(new ActionEvent());
            return new String[]{error, refused, dialog.getResult()};
        });
        assertEquals(CommonStrings.getString("library.password.wrong"), outcome[0]);
        assertEquals("null", outcome[1]);
        assertEquals("secret", outcome[2]);
    }
}
