/*
 * Queues messages and shows one at a time. showNext takes the head of the queue, adds a styled box
 * to the container and plays a pause followed by a fade; the end of the fade removes the box and
 * calls showNext again. current is non-null exactly while a message is on screen, which is how
 * enqueue knows whether to start the chain.
 */
package com.ixvara.mementofx.ui.controls;

import java.util.ArrayDeque;
import java.util.Queue;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Short messages shown one after another at the bottom of a stack pane, each for its own time.
 */
public class Toast {

    /**
     * Holds the content, the time it stays fully visible before the 300 ms fade, and an optional
     * pseudo-class switched on for its box.
     */
    public static class ToastEvent {
        private final Node content;
        private final Duration timeout;
        private final PseudoClass pseudoClass;

        public ToastEvent(Node content, Duration timeout, PseudoClass pseudoClass) {
            this.content = content;
            this.timeout = timeout;
            this.pseudoClass = pseudoClass;
        }
    }

    private final StackPane container;
    private final Queue<ToastEvent> queue = new ArrayDeque<>();
    private ToastEvent current;

    public Toast(StackPane container) {
        this.container = container;
    }

    public void enqueue(ToastEvent event) {
        // Hands the call over to the FX thread, so the queue and current are only ever touched
        // there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> enqueue(event));
            return;
        }
        queue.add(event);
        if (current == null) {
            showNext();
        }
    }

    private void showNext() {
        current = queue.poll();
        if (current == null) {
            return;
        }
        StackPane box = new StackPane(current.content);
        box.getStyleClass().add("jfx-snackbar-content");
        box.setStyle("-fx-background-color: #323232; -fx-background-radius: 4; -fx-padding: 10 20 10 20;");
        // Replaces any inline style the content had.
        current.content.setStyle("-fx-text-fill: white;");
        if (current.pseudoClass != null) {
            box.pseudoClassStateChanged(current.pseudoClass, true);
        }
        // Without this, the stack pane would stretch the box over its whole area.
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Clicks pass through to whatever lies beneath the message.
        box.setMouseTransparent(true);
        StackPane.setAlignment(box, Pos.BOTTOM_CENTER);
        StackPane.setMargin(box, new Insets(0, 20, 20, 20));
        container.getChildren().add(box);
        FadeTransition fadeOut = new FadeTransition(Duration.millis(300), box);
        fadeOut.setToValue(0);
        // Time on screen is the timeout plus the 300 ms fade; a 3 s timeout shows the message for
        // 3.3 s.
        SequentialTransition show = new SequentialTransition(new PauseTransition(current.timeout), fadeOut);
        show.setOnFinished(e -> {
            container.getChildren().remove(box);
            showNext();
        });
        show.play();
    }
}
