/*
 * init() restores the saved login, and the password too if saving was on. It also binds the
 * progress indicator and the login button to the background LoginService. onLogin() checks the
 * input and restarts the service, whose task calls MementoAPI off the UI thread. On success the
 * options are stored and committed before the callback gets the result; on failure the error label
 * shows a message chosen from the exception.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

/**
 * The sign-in window (view login.fxml). A successful sign-in hands the user's cloud libraries to
 * the callback; the login is remembered, and the password too when "save password" is checked.
 */
public class LoginController {
    private static final Logger log = Logger.getLogger(LoginController.class.getName());
    @FXML public TextField email;
    @FXML public PasswordField password;
    @FXML public CheckBox savePassword;
    @FXML public Label errorLabel;
    @FXML public Button loginButton;
    @FXML public ProgressIndicator progress;

    private Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLogin;
    /**
     * A Service, so restart() cancels any running sign-in and starts a new task; its running state
     * drives the progress indicator and the button.
     */
    private final LoginService loginService = new LoginService();

    public void init(Consumer<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> onLogin) {
        this.onLogin = onLogin;
        Map<String, String> options = Database.DB.mainOptionsString();
        email.setText(options.getOrDefault("login", ""));
        // A missing "save_pass" parses as false, so no password is filled in.
        savePassword.setSelected(Boolean.parseBoolean(options.get("save_pass")));
        if (savePassword.isSelected()) {
            password.setText(options.getOrDefault("pass", ""));
        }
        progress.visibleProperty().bind(loginService.runningProperty());
        // The button is disabled while the service runs, so the button can start only one sign-in
        // at a time.
        loginButton.disableProperty().bind(loginService.runningProperty());
        loginService.setOnSucceeded(e -> onLoggedIn());
        loginService.setOnFailed(e -> {
            Throwable ex = loginService.getException();
            log.log(Level.WARNING, "Sign-in failed", ex);
            // An API error shows the string under "error." plus the exception's error message. Any
            // other failure shows the connection message.
            errorLabel.setText(ex instanceof MementoAPI.MementoRequestException re ? CommonStrings.getString("error." + re.getErrorMessage())
                    : CommonStrings.getString("login.error.connection"));
        });
    }

    /** The key of the message for a refused input, or null when the input may be sent. */
    public static String checkInput(String email, String password) {
        // A blank email (empty or spaces only) is refused. A password is refused only when empty,
        // so a password of spaces passes.
        if (StringUtils.isBlank(email)) {
            return "login.error.empty_email";
        }
        if (StringUtils.isEmpty(password)) {
            return "login.error.empty_password";
        }
        return null;
    }

    public void onLogin(ActionEvent actionEvent) {
        String error = checkInput(email.getText(), password.getText());
        if (error != null) {
            errorLabel.setText(CommonStrings.getString(error));
            return;
        }
        errorLabel.setText("");
        // restart() works from any state and can reuse the service; start() requires it to be in
        // the ready state.
        loginService.restart();
    }

    private void onLoggedIn() {
        Map<String, String> options = Database.DB.mainOptionsString();
        // The login is stored trimmed, as it was sent.
        options.put("login", email.getText().trim());
        if (savePassword.isSelected()) {
            options.put("pass", password.getText());
            options.put("save_pass", "true");
        } else {
            // Unchecking forgets any stored password as well.
            options.remove("pass");
            options.remove("save_pass");
        }
        // Committed before the result is handed to the callback.
        Database.DB.commit();
        onLogin.accept(loginService.getValue());
    }

    private class LoginService extends Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {
        @Override
        protected Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> createTask() {
            // The fields are read here, on the UI thread, when restart() creates the task, so
            // call() never touches the controls from the worker thread.
            String login = email.getText().trim();
            String pass = password.getText();
            return new Task<>() {
                @Override
                protected MementoGetMyLibrariesCommand3.GetMyLibrariesResult call() throws Exception {
                    return MementoAPI.GET.login(login, pass);
                }
            };
        }
    }
}
