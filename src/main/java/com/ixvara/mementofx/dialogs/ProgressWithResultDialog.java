/*
 * Shows a worker's progress and message in an alert whose Close button stays disabled while the
 * worker runs. When the worker reaches SUCCEEDED, FAILED or CANCELLED, a listener swaps the
 * progress for an information or error alert with a final message.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;

/**
 * Follows a background job: a progress indicator while it runs, then its outcome (done, or the
 * error). The dialog can be closed once the job has ended.
 */
public class ProgressWithResultDialog extends Alert {

    public ProgressWithResultDialog(Worker<?> worker) {
        super(AlertType.NONE, null, ButtonType.CLOSE);
        setTitle(CommonStrings.getString("progress"));
        setHeaderText(null);
        ProgressIndicator progress = new ProgressIndicator();
        progress.progressProperty().bind(worker.progressProperty());
        setGraphic(progress);
        contentTextProperty().bind(worker.messageProperty());
        // Bound to the running state, so the dialog can't be closed during the job.
        getDialogPane().lookupButton(ButtonType.CLOSE).disableProperty().bind(worker.runningProperty());
        // Only state changes are seen, so the dialog must exist before the worker ends or it never
        // shows an outcome.
        worker.stateProperty().addListener((o, ov, state) -> {
            if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                // The content text is bound to the worker's message, so it must be unbound before
                // setContentText can set it.
                contentTextProperty().unbind();
                setGraphic(null);
                setAlertType(state == Worker.State.SUCCEEDED ? AlertType.INFORMATION : AlertType.ERROR);
                // A failure with an exception shows that exception's message; cancellation, and a
                // failure without an exception, show the generic failure text.
                setContentText(state == Worker.State.FAILED && worker.getException() != null
                        ? worker.getException().getLocalizedMessage() : CommonStrings.getString(state == Worker.State.SUCCEEDED ? "progress.done" : "progress.failed"));
            }
        });
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
    }
}
