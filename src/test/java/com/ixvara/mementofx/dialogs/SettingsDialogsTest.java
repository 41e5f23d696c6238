/*
 * Round-trips the proxy and SMTP settings dialogs. Each test fills the dialog's fields on the FX
 * thread and takes the result converter's value for OK. It saves that value into a backing store
 * local to the test, then reads a fresh settings object from the same store and compares it. Proxy
 * settings live in a Properties object, and SMTP settings live in a string map.
 */
package com.ixvara.mementofx.dialogs;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.client.MementoClientSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsDialogsTest {

    /**
     * Runs apply on settings built from empty Properties after each test, so every test ends from
     * the same empty configuration.
     */
    @AfterEach
    void clearProxy() {
        new MementoClientSettings(new Properties()).apply();
    }

    @Test
    void proxySettingsAreSavedAndReadBack() throws Exception {
        Properties config = new Properties();
        MementoClientSettings saved = fx(() -> {
            // The dialog is built around settings wrapping config. Saving the converted result
            // therefore writes into that same Properties object, which the read-back below depends
            // on.
            ProxySettingsDialog dialog = new ProxySettingsDialog(new MementoClientSettings(config));
            dialog.useProxy.setSelected(true);
            dialog.host.setText("proxy.local");
            // The port is typed as text, but the read-back expects the integer 3128, so it is
            // parsed somewhere between dialog and storage.
            dialog.port.setText("3128");
            dialog.user.setText("bob");
            dialog.password.setText("pw");
            return dialog.getResultConverter().call(ButtonType.OK);
        });
        saved.save();
        MementoClientSettings read = new MementoClientSettings(config);
        assertTrue(read.isUseProxy());
        assertEquals("proxy.local", read.getProxyHost());
        assertEquals(3128, read.getProxyPort());
        assertEquals("bob", read.getProxyUser());
        assertEquals("pw", read.getProxyPassword());
    }

    @Test
    void smtpSettingsAreSavedAndReadBack() throws Exception {
        Map<String, String> options = new HashMap<>();
        EmailSMTPSettingsDialog.SMTPSettings settings = fx(() -> {
            EmailSMTPSettingsDialog dialog = new EmailSMTPSettingsDialog(EmailSMTPSettingsDialog.SMTPSettings.load(options));
            // Loading from an empty map gives the port 587, which is shown before any edit.
            assertEquals("587", dialog.port.getText());
            dialog.host.setText("smtp.local");
            dialog.port.setText("2525");
            dialog.user.setText("me");
            dialog.pass.setText("pw");
            dialog.from.setText("me@local");
            return dialog.getResultConverter().call(ButtonType.OK);
        });
        settings.save(options);
        // SMTPSettings is compared with equals over host, port, user, password and sender, so one
        // assertion covers every value after save and load.
        assertEquals(new EmailSMTPSettingsDialog.SMTPSettings("smtp.local", 2525, "me", "pw", "me@local"),
                EmailSMTPSettingsDialog.SMTPSettings.load(options));
    }
}
