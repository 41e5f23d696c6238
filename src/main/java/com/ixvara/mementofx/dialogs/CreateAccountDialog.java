/*
 * Collects a login, an e-mail and a password. In ordinary mode OK closes at once, and the
 * converter returns the trimmed login with the raw password. After setSlave(true) the OK press is
 * intercepted: the input is checked and a background service calls the server. Only the service's
 * success sets the result and closes the dialog; a failure keeps it open with a message. OK stays
 * disabled while the login is empty or a request is running.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

/**
 * Creates an account. For a team member (slave) the account is created on the server under the
 * signed-in account before the dialog closes; the result is the login and password.
 */
public class CreateAccountDialog extends Dialog<Pair<String, String>> {
    /**
     * The OK filter reads this flag on every press, so setSlave must be called before OK is
     * pressed; it returns this so it can be chained onto the constructor.
     */
    private boolean slave;
    private final TextField login = new TextField(), email = new TextField();
    private final PasswordField password = new PasswordField();
    private final Label error = new Label();

    public CreateAccountDialog() {
        setTitle(CommonStrings.getString("create_account"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        error.setStyle("-fx-text-fill: red;");
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addColumn(0, new Label(CommonStrings.getString("account.login")), new Label(CommonStrings.getString("register.email")),
                new Label(CommonStrings.getString("login.password")));
        grid.addColumn(1, login, email, password);
        grid.add(error, 0, 3, 2, 1);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        Node ok = getDialogPane().lookupButton(ButtonType.OK);
        CreateService service = new CreateService();
        ok.disableProperty().bind(login.textProperty().isEmpty().or(service.runningProperty()));
        service.setOnSucceeded(e -> {
            setResult(result());
            close();
        });
        // A request error from the server shows the server's own message. Any other exception,
        // such as a network failure, shows the generic connection text.
        service.setOnFailed(e -> error.setText(service.getException() instanceof MementoAPI.MementoRequestException re
                ? re.getErrorMessage() : CommonStrings.getString("login.error.connection")));
        ok.addEventFilter(ActionEvent.ACTION, e -> {
            if (!slave) return;
            // Consuming the action keeps the dialog open. It closes later from the service's
            // success handler.
            e.consume();
            // checkInput returns a string key for the error text, or null when the e-mail and
            // password pass.
            String check = LoginController.checkInput(email.getText(), password.getText());
            if (check != null) {
                error.setText(CommonStrings.getString(check));
            } else {
                // restart cancels any earlier run and starts a fresh task, which reads the fields
                // again.
                service.restart();
            }
        });
        setResultConverter(b -> b == ButtonType.OK ? result() : null);
    }

    public CreateAccountDialog setSlave(boolean slave) {
        this.slave = slave;
        return this;
    }

    private Pair<String, String> result() {
        return new Pair<>(login.getText().trim(), password.getText());
    }

    private class CreateService extends Service<Void> {
        @Override
        protected Task<Void> createTask() {
            // The values are read here, on the FX thread, when the service creates its task, so
            // the background task never touches the controls.
            String l = login.getText().trim(), m = email.getText().trim(), p = password.getText();
            return new Task<>() {
                @Override
                protected Void call() throws Exception {
                    MementoAPI.GET.createSlaveUser(l, m, p);
                    return null;
                }
            };
        }
    }
}
