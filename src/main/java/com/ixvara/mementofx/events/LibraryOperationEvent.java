/*
 * Status message about one library, posted through MementoApp.postEvent. It holds either a
 * progress flag with text or an icon with text. Three static helpers build and post the usual sync
 * outcomes: completion with a timestamp, a single error message, and per-entry push errors. The
 * per-entry helper alone sets the console builder, which lets a listener show details; on every
 * other event it is null.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.ui.CloudPushErrorConsoleBuilder;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javafx.scene.image.Image;

public class LibraryOperationEvent {
    private String libUUID;
    private boolean progress;
    private String text;
    private Image icon;
    private MainController.IConsoleBuilder consoleBuilder;

    /**
     * Progress form: the icon and console builder stay null.
     */
    public LibraryOperationEvent(String libUUID, boolean progress, String text) {
        this.libUUID = libUUID;
        this.progress = progress;
        this.text = text;
    }

    /**
     * Icon form: progress is fixed at false.
     */
    public LibraryOperationEvent(String libUUID, Image icon, String text) {
        this.libUUID = libUUID;
        this.progress = false;
        this.text = text;
        this.icon = icon;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public boolean isProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }

    public Image getIcon() {
        return icon;
    }

    public MainController.IConsoleBuilder getConsoleBuilder() {
        return consoleBuilder;
    }

    /**
     * The text is the localized completion string followed by the current date and time, in the
     * default locale's format and wrapped in spaced parentheses, e.g. "<complete> ( <date time>
     * )".
     */
    public static void postSyncComplete(String libUUID){
        MementoApp.postEvent(new LibraryOperationEvent(libUUID,
                new Image(LibraryOperationEvent.class.getResourceAsStream("/images/toolbar/icons8-check-48.png")),
                CommonStrings.getString("status_sync_complete")+" ( "+ DateFormat.getDateTimeInstance().format(new Date())+" )"));
    }

    /**
     * The message follows the localized error string and a period, so a null message shows as the
     * word null.
     */
    public static void postSyncError(String libUUID, String message){
        MementoApp.postEvent(new LibraryOperationEvent(libUUID,
                new Image(LibraryOperationEvent.class.getResourceAsStream("/images/toolbar/error-16.png")),
                CommonStrings.getString("sync_error")+". "+message));
    }

    /**
     * The errors map and library UUID go into a CloudPushErrorConsoleBuilder, stored on the event
     * before posting so listeners can reach it.
     */
    public static void postHaveSyncUpdateErrors(String libUUID, Map<String,String> errors){
        LibraryOperationEvent operationEvent = new LibraryOperationEvent(libUUID,
                new Image(LibraryOperationEvent.class.getResourceAsStream("/images/toolbar/error-16.png")),
                CommonStrings.getString("sync_error.entries"));
        operationEvent.consoleBuilder = new CloudPushErrorConsoleBuilder(errors, libUUID);
        MementoApp.postEvent(operationEvent);
    }
}
