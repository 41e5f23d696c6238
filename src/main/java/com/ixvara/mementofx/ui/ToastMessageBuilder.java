/*
 * Collects a message and a display time in seconds, defaulting to 3, and turns them into a toast
 * event whose content is a wrapping label with the snackbar toast style class; the third event
 * argument is left null.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.ui.controls.Toast;

import javafx.scene.control.Label;
import javafx.util.Duration;

public class ToastMessageBuilder {

    private String message;
    private double duration = 3;

    public ToastMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ToastMessageBuilder setDuration(double duration){
        this.duration = duration;
        return this;
    }

    public Toast.ToastEvent build(){
        Label label = new Label(message);
        label.setWrapText(true);
        label.getStyleClass().add("jfx-snackbar-toast");
        return new Toast.ToastEvent(label, Duration.seconds(duration), null);
    }

}
