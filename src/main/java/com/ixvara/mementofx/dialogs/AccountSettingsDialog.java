/*
 * Builds a grid with the read-only login and editable name, e-mail and avatar fields. A delete
 * button runs its request on a background thread and reports the outcome in a label. The OK result
 * is a new profile model built from the trimmed field texts.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the signed-in user's name, e-mail and avatar address; the result is the new profile on OK.
 * Its Delete account button sends the account's deletion request after a confirmation.
 */
public class AccountSettingsDialog extends Dialog<UserProfileModel3> {

    public AccountSettingsDialog(UserProfileModel3 profile) {
        setTitle(CommonStrings.getString("account.settings"));
        // The theme is applied only when the app instance exists.
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        // Without a profile, the login comes from the API client and the text fields start empty.
        String username = profile != null ? profile.getUsername() : MementoAPI.GET.getUserName();
        TextField name = new TextField(profile != null ? StringUtils.defaultString(profile.getName()) : "");
        TextField email = new TextField(profile != null ? StringUtils.defaultString(profile.getEmail()) : "");
        TextField avatar = new TextField(profile != null ? StringUtils.defaultString(profile.getAvatar()) : "");
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addColumn(0, new Label(CommonStrings.getString("account.login")), new Label(CommonStrings.getString("account.name")),
                new Label(CommonStrings.getString("register.email")), new Label(CommonStrings.getString("account.avatar")));
        grid.addColumn(1, new Label(username), name, email, avatar);
        Button deleteAccount = new Button(CommonStrings.getString("account.delete"));
        Label deleteStatus = new Label();
        deleteAccount.setOnAction(e -> {
            var confirm = UIUtils.createDeleteConfirmationDialog();
            confirm.setContentText(CommonStrings.getString("account.delete.confirmation"));
            // Closing the confirmation counts as CANCEL; only OK goes on.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            // The request runs in a Task so the network call does not block the FX thread.
            Task<Void> request = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    MementoAPI.GET.deleteAccountRequest();
                    return null;
                }
            };
            // The button is disabled while the request runs, so it cannot be sent twice at once.
            deleteAccount.disableProperty().bind(request.runningProperty());
            request.setOnSucceeded(ev -> deleteStatus.setText(CommonStrings.getString("account.delete.requested")));
            // A server error maps to a resource key built from its error message; any other
            // failure shows the connection error text.
            request.setOnFailed(ev -> deleteStatus.setText(request.getException() instanceof MementoAPI.MementoRequestException re
                    ? CommonStrings.getString("error." + re.getErrorMessage()) : CommonStrings.getString("login.error.connection")));
            new Thread(request, "delete-account").start();
        });
        // Button and result span both columns; the window grows to show the result.
        grid.add(deleteAccount, 0, 4, 2, 1);
        grid.add(deleteStatus, 0, 5, 2, 1);
        // Resizing is deferred with runLater so that the new text is laid out first.
        deleteStatus.textProperty().addListener((o, old, text) -> Platform.runLater(() -> getDialogPane().getScene().getWindow().sizeToScene()));
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // Name and e-mail are trimmed, a blank avatar becomes null, and the login is passed
        // through unchanged.
        setResultConverter(b -> b == ButtonType.OK ? new UserProfileModel3().setUsername(username).setName(name.getText().trim())
                .setEmail(email.getText().trim()).setAvatar(StringUtils.trimToNull(avatar.getText())) : null);
    }
}
