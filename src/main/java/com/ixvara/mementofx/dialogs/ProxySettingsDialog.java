/*
 * Fills a grid from the given settings and, on OK, writes the edited values back through the
 * settings' chained setters and returns the result. Every grid control except the checkbox is
 * disabled while the proxy is off, and OK needs a host and a port only when it is on.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Edits the HTTP proxy of the connection settings. The result is the changed settings on OK; the
 * caller saves them.
 */
public class ProxySettingsDialog extends Dialog<MementoClientSettings> {
    /**
     * Package-visible form controls; the result converter reads them once, on OK.
     */
    final CheckBox useProxy = new CheckBox(CommonStrings.getString("proxy.use"));
    final TextField host = new TextField(), port = new TextField(), user = new TextField();
    final PasswordField password = new PasswordField();

    public ProxySettingsDialog() {
        // Starts from default settings.
        this(new MementoClientSettings());
    }

    public ProxySettingsDialog(MementoClientSettings settings) {
        setTitle(CommonStrings.getString("proxy.settings"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        useProxy.setSelected(settings.isUseProxy());
        host.setText(settings.getProxyHost());
        // The port is shown as text and parsed back on OK.
        port.setText(String.valueOf(settings.getProxyPort()));
        user.setText(settings.getProxyUser());
        password.setText(settings.getProxyPassword());
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.add(useProxy, 0, 0, 2, 1);
        grid.addColumn(0, new Label(CommonStrings.getString("proxy.host")), new Label(CommonStrings.getString("proxy.port")),
                new Label(CommonStrings.getString("proxy.user")), new Label(CommonStrings.getString("proxy.password")));
        grid.add(host, 1, 1);
        grid.add(port, 1, 2);
        grid.add(user, 1, 3);
        grid.add(password, 1, 4);
        // Binds labels and fields alike, so the whole form greys out when the proxy is unchecked;
        // the children are filtered once, when this line runs.
        grid.getChildren().filtered(n -> n != useProxy).forEach(n -> n.disableProperty().bind(useProxy.selectedProperty().not()));
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // With the proxy off OK is always enabled; with it on, an empty host or port disables it.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(useProxy.selectedProperty()
                .and(host.textProperty().isEmpty().or(port.textProperty().isEmpty())));
        // The settings passed in are changed only on OK. A port that isn't an integer, such as
        // "abc", keeps the previous port instead of failing.
        setResultConverter(b -> b == ButtonType.OK ? settings.setUseProxy(useProxy.isSelected()).setProxyHost(host.getText())
                .setProxyPort(NumberUtils.toInt(port.getText().trim(), settings.getProxyPort()))
                .setProxyUser(user.getText()).setProxyPassword(password.getText()) : null);
    }
}
