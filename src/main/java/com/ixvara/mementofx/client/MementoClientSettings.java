/*
 * Reads the connection settings from the user config with defaults, lets callers change them
 * through chained setters, and writes them back. save() stores them and then calls apply().
 * apply() pushes the server address into MementoAPI.GET, installs the error listener, and sets or
 * clears the JVM-wide proxy properties and Authenticator. Settings loaded here take effect only
 * once apply() has run.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LogoutEvent;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The connection settings kept in the user config: the cloud server address and the HTTP proxy.
 * apply() puts them in force for the next connections.
 */
public class MementoClientSettings {
    public static final String KEY_SERVER_URL = "cloud_server_url";
    private static final String KEY_PROXY_USE = "proxy_use", KEY_PROXY_HOST = "proxy_host", KEY_PROXY_PORT = "proxy_port",
            KEY_PROXY_USER = "proxy_user", KEY_PROXY_PASSWORD = "proxy_password";
    /**
     * Cleared together when the proxy is off, so no proxy from an earlier apply() stays in force.
     */
    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final Properties userConfig;
    private String serverUrl;
    private boolean useProxy;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;

    public MementoClientSettings(Properties userConfig) {
        this.userConfig = userConfig;
        serverUrl = userConfig.getProperty(KEY_SERVER_URL, MementoAPI.DEFAULT_SERVER_URL);
        useProxy = Boolean.parseBoolean(userConfig.getProperty(KEY_PROXY_USE, "false"));
        proxyHost = userConfig.getProperty(KEY_PROXY_HOST, "");
        // Missing or unparsable text gives 8080; "abc", for example, becomes 8080.
        proxyPort = NumberUtils.toInt(userConfig.getProperty(KEY_PROXY_PORT), 8080);
        proxyUser = userConfig.getProperty(KEY_PROXY_USER, "");
        proxyPassword = userConfig.getProperty(KEY_PROXY_PASSWORD, "");
    }

    public MementoClientSettings() {
        // Needs MementoApp.app to be set, unlike the other constructor.
        this(MementoApp.app.getUserConfig());
    }

    public void apply() {
        // A blank address falls back to the default, so MementoAPI never receives null here.
        MementoAPI.GET.setMementoServerUrl(StringUtils.defaultIfBlank(serverUrl, MementoAPI.DEFAULT_SERVER_URL));
        MementoAPI.GET.setErrorListener(MementoClientSettings::onRequestError);
        // A blank host disables the proxy even when useProxy is true.
        if (useProxy && StringUtils.isNotBlank(proxyHost)) {
            System.setProperty("http.proxyHost", proxyHost);
            System.setProperty("https.proxyHost", proxyHost);
            System.setProperty("http.proxyPort", String.valueOf(proxyPort));
            System.setProperty("https.proxyPort", String.valueOf(proxyPort));
            // Without a proxy user no Authenticator is installed, and any earlier one is removed.
            Authenticator.setDefault(StringUtils.isEmpty(proxyUser) ? null : new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials are given only to proxy challenges; a server that asks for
                    // authentication gets null.
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(proxyUser, proxyPassword.toCharArray()) : null;
                }
            });
        } else {
            for (String p : PROXY_PROPERTIES) System.clearProperty(p);
            Authenticator.setDefault(null);
        }
    }

    /** A lost session signs the user out; a full storage is shown to the user. */
    private static void onRequestError(String error) {
        // Does nothing when no MementoApp instance exists; error codes other than the two below
        // are ignored.
        if (MementoApp.app == null) return;
        // the handlers open windows, so they run on the FX thread
        if ("invalid_session".equals(error)) Platform.runLater(() -> MementoApp.postEvent(new LogoutEvent()));
        else if ("storage_full".equals(error)) Platform.runLater(() -> MementoApp.postEvent(new FullStorageEvent()));
    }

    /** Writes the settings to the user config, saves it and applies them. */
    public void save() {
        // Properties rejects null values, so serverUrl must not be null here. The other fields are
        // never null, because their setters and the constructor defaults turn null into "".
        userConfig.setProperty(KEY_SERVER_URL, serverUrl);
        userConfig.setProperty(KEY_PROXY_USE, String.valueOf(useProxy));
        userConfig.setProperty(KEY_PROXY_HOST, proxyHost);
        userConfig.setProperty(KEY_PROXY_PORT, String.valueOf(proxyPort));
        userConfig.setProperty(KEY_PROXY_USER, proxyUser);
        userConfig.setProperty(KEY_PROXY_PASSWORD, proxyPassword);
        // The file is saved only when the app exists, but the settings are applied either way.
        if (MementoApp.app != null) MementoApp.app.saveUserConfig();
        apply();
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public MementoClientSettings setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public MementoClientSettings setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public MementoClientSettings setProxyHost(String proxyHost) {
        // Trimmed, with null becoming "", so stray spaces never reach the proxy properties.
        this.proxyHost = StringUtils.trimToEmpty(proxyHost);
        return this;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public MementoClientSettings setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public MementoClientSettings setProxyUser(String proxyUser) {
        this.proxyUser = StringUtils.trimToEmpty(proxyUser);
        return this;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public MementoClientSettings setProxyPassword(String proxyPassword) {
        // Not trimmed, so spaces in a password are kept; null becomes "".
        this.proxyPassword = StringUtils.defaultString(proxyPassword);
        return this;
    }
}
