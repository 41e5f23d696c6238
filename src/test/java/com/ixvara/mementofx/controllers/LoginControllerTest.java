/*
 * Checks the login input rule in two ways. It calls the static check, which returns a message key
 * or null, and it drives the loaded form on the FX thread, where an empty email puts the localised
 * text for that key into the error label.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import org.junit.jupiter.api.Test;

class LoginControllerTest {

    @Test
    void signInWithEmptyEmailIsRefused() throws Exception {
        // A lone space counts as an empty email. Null means both inputs pass.
        assertEquals("login.error.empty_email", LoginController.checkInput(" ", "pw"));
        assertEquals("login.error.empty_password", LoginController.checkInput("me@local", ""));
        assertNull(LoginController.checkInput("me@local", "pw"));
        String error = fx(() -> {
            LoginController login = new FXMLLoaderHelper<LoginController>("/views/login.fxml").getController();
            login.email.setText("");
            login.password.setText("pw");
            // onLogin gets a null event, so the refusal path must not use its event argument.
            login.onLogin(null);
            return login.errorLabel.getText();
        });
        assertEquals(CommonStrings.getString("login.error.empty_email"), error);
    }
}
