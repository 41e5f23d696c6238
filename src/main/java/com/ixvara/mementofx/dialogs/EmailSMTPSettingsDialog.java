/*
 * SMTPSettings reads and writes five keys, each starting with "smtp_", in a string map.
 * openEmailSettings loads them from the main options, shows the dialog and, on OK, writes the new
 * values into the same map and commits the database. The dialog copies a record into text fields
 * and builds a new record from them on OK. Cancel returns null, and nothing is saved.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Edits the SMTP server that scripts and automation e-mail through. The settings are kept in the
 * main options of the local store.
 */
public class EmailSMTPSettingsDialog extends Dialog<EmailSMTPSettingsDialog.SMTPSettings> {

    public record SMTPSettings(String host, int port, String user, String pass, String from) {
        private static final String PREFIX = "smtp_";

        /**
         * Missing keys become empty strings. A port that is missing or not a number falls back to
         * 587: "abc" gives 587, and "2525" gives 2525.
         */
        public static SMTPSettings load(Map<String, String> options) {
            return new SMTPSettings(options.getOrDefault(PREFIX + "host", ""), NumberUtils.toInt(options.get(PREFIX + "port"), 587),
                    options.getOrDefault(PREFIX + "user", ""), options.getOrDefault(PREFIX + "pass", ""),
                    options.getOrDefault(PREFIX + "from", ""));
        }

        /**
         * Writes every key, empty values included, over what the map held. openEmailSettings
         * commits afterwards.
         */
        public void save(Map<String, String> options) {
            options.put(PREFIX + "host", host);
            options.put(PREFIX + "port", String.valueOf(port));
            options.put(PREFIX + "user", user);
            options.put(PREFIX + "pass", pass);
            options.put(PREFIX + "from", from);
        }
    }

    final TextField host = new TextField(), port = new TextField(), user = new TextField(), from = new TextField();
    final PasswordField pass = new PasswordField();

    public EmailSMTPSettingsDialog(SMTPSettings settings) {
        setTitle(CommonStrings.getString("smtp_client_settings"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        host.setText(settings.host());
        port.setText(String.valueOf(settings.port()));
        user.setText(settings.user());
        pass.setText(settings.pass());
        from.setText(settings.from());
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addColumn(0, new Label(CommonStrings.getString("smtp.host")), new Label(CommonStrings.getString("smtp.port")),
                new Label(CommonStrings.getString("smtp.user")), new Label(CommonStrings.getString("smtp.pass")),
                new Label(CommonStrings.getString("smtp.from")));
        grid.addColumn(1, host, port, user, pass, from);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // Only the host and the port are required; the other fields may stay empty.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(host.textProperty().isEmpty()
                .or(port.textProperty().isEmpty()));
        // Every field is trimmed except the password, which is kept exactly as typed. A port that
        // does not parse becomes 587 again instead of blocking OK.
        setResultConverter(b -> b == ButtonType.OK ? new SMTPSettings(host.getText().trim(),
                NumberUtils.toInt(port.getText().trim(), 587), user.getText().trim(), pass.getText(), from.getText().trim()) : null);
    }

    public static void openEmailSettings() {
        // The map is read before the dialog opens, and the same instance is written on OK, so the
        // commit has to follow save.
        Map<String, String> options = Database.DB.mainOptionsString();
        new EmailSMTPSettingsDialog(SMTPSettings.load(options)).showAndWait().ifPresent(s -> {
            s.save(options);
            Database.DB.commit();
        });
    }
}
