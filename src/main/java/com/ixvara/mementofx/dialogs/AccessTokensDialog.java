/*
 * Builds the token list from its FXML view and wires a left-side Generate button to the
 * controller's token generation.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.AccessTokensController;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Lists the account's API access tokens; each change is sent at once. Generate adds a token
 * without closing the dialog.
 */
public class AccessTokensDialog extends DialogFXMLBase<Void, AccessTokensController> {

    public AccessTokensDialog() {
        super("/views/access_tokens.fxml");
        setTitle(CommonStrings.getString("access_tokens"));
        setResizable(true);
        ButtonType generate = new ButtonType(CommonStrings.getString("access_tokens.generate"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(generate, ButtonType.CLOSE);
        Node generateButton = getDialogPane().lookupButton(generate);
        // The button is disabled while the generation service runs, so a second request cannot
        // start before the first ends.
        generateButton.disableProperty().bind(getController().getGenerateTokenService().runningProperty());
        // The filter consumes the action, because a dialog button otherwise closes the dialog.
        generateButton.addEventFilter(ActionEvent.ACTION, e -> {
            getController().generateToken();
            e.consume();
        });
    }
}
