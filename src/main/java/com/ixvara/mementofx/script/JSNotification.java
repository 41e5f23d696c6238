/*
 * Gives scripts a chainable Notification object and shows it as a desktop notification chosen by
 * operating system name. On Linux it starts zenity, on macOS it runs an AppleScript through
 * osascript, and elsewhere it uses the AWT system tray when one is supported; otherwise show does
 * nothing. Title and message come from the setters, and text and bigText write the same field, so
 * the later call wins.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.MementoBuild;

import java.awt.SystemTray;
import java.awt.TrayIcon;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.swing.Timer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JSNotification extends ScriptableObject {
    private String title;
    private String message;
    private int id;
    private Image icon;
    private boolean alertOnce;

    @JSFunction
    public JSNotification title(String text) {
        this.title = text;
        return this;
    }

    @JSFunction
    public JSNotification id(int id) {
        this.id = id;
        return this;
    }

    @JSFunction
    public JSNotification largeIcon(String url) {
        return this;
    }

    @JSFunction
    public JSNotification smallIcon(String url) {
        return this;
    }

    @JSFunction
    public JSNotification text(String text) {
        this.message = text;
        return this;
    }

    @JSFunction
    public JSNotification bigText(String text) {
        this.message = text;
        return this;
    }

    @JSFunction
    public JSNotification alertOnce() {
        alertOnce = true;
        return this;
    }

    // Escapes a value for use inside an AppleScript string literal
    private static String escapeAppleScript(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
        // isn't doubled again: a"b becomes a\"b and c:\x becomes c:\\x; null becomes the text
        // "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @JSFunction
    public void show() {
        try {
            String os = System.getProperty("os.name");
            if (os.contains("Linux")) {
                // Arguments go straight to the process without a shell, so title and message need
                // no quoting; the process is started and not waited for.
                ProcessBuilder builder = new ProcessBuilder("zenity", "--notification", "--text=" + title + "\\n" + message);
                builder.inheritIO().start();
            } else if (os.contains("Mac")) {
                ProcessBuilder builder = new ProcessBuilder("osascript", "-e", "display notification \"" + escapeAppleScript(message) + "\" with title \"" + escapeAppleScript(title) + "\"");
                builder.inheritIO().start();
            } else if (SystemTray.isSupported()) {
                final SystemTray tray = SystemTray.getSystemTray();
                // The tray image is the application icon, converted from a JavaFX image to an AWT
                // one.
                final TrayIcon trayIcon = new TrayIcon(SwingFXUtils .fromFXImage( new javafx.scene.image.Image(MementoBuild.type.getIcon()), null), "Memento");
                trayIcon.setImageAutoSize(true);
                trayIcon.addActionListener(e -> {
                    tray.remove(trayIcon);
                });
                tray.add(trayIcon);
                trayIcon.displayMessage(title, message, TrayIcon.MessageType.NONE);
                // The one-shot Swing timer removes the icon after 5000 ms; clicking the message
                // removes it sooner.
                Timer timer = new Timer(5000, e -> {
                    tray.remove(trayIcon);
                });
                timer.setRepeats(false);
                timer.start();
            }
        } catch (Exception e) {
            // A missing command or a tray failure becomes a script error with the exception
            // message.
            throw Context.reportRuntimeError("Can't show notification, error: " + e.getMessage());
        }
    }

    @Override
    public String getClassName() {
        return "Notification";
    }
}
