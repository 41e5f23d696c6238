/*
 * Debounces typing in a text field, runs the suggestion provider on a daemon thread, then fills
 * and shows the popup on the FX thread. Each text change cancels the pending request and restarts
 * the pause. When the pause ends, requestSuggestions starts a SuggestionTask and keeps it in
 * current, and showSuggestions accepts only the task still held there. A chosen suggestion is
 * written into the field under the ignoreInput flag, so that write does not start a new request.
 * dispose stops any pending work and detaches the listeners.
 */
package com.ixvara.mementofx.ui.controls;

import impl.org.controlsfx.skin.AutoCompletePopup;

import java.util.Collection;
import java.util.Collections;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Completion for a text field whose suggestions may be slow to come: the provider is asked on a
 * background thread once typing pauses for the delay, a progress indicator shows meanwhile, and
 * an answer for text that has since changed is dropped. Subclasses may supply their own popup.
 */
public class AutoCompletionTextBinding2<T> {

    /**
     * Passed straight to the handler set with setOnAutoCompleted rather than dispatched through
     * the scene graph.
     */
    public static class AutoCompletionEvent<T> extends Event {
        public static final EventType<AutoCompletionEvent<?>> AUTO_COMPLETED = new EventType<>("AUTO_COMPLETED_2");
        private final T completion;

        public AutoCompletionEvent(T completion) {
            super(AUTO_COMPLETED);
            this.completion = completion;
        }

        public T getCompletion() {
            return completion;
        }
    }

    private final TextField completionTarget;
    private final Callback<AutoCompletionBinding.ISuggestionRequest, Collection<T>> suggestionProvider;
    private final StringConverter<T> converter;
    /**
     * Restarted on every non-empty change, so the provider is asked only after typing has paused
     * for 250 ms; setDelay changes this.
     */
    private final PauseTransition delay = new PauseTransition(Duration.millis(250));
    /**
     * Both listeners are kept in fields so that dispose can remove the same instances it added.
     */
    private final ChangeListener<String> textListener = (o, oldText, text) -> onTextChanged(text);
    private final ChangeListener<Boolean> focusListener = (o, oldFocus, focused) -> { if (!focused) hidePopup(); };
    private AutoCompletePopup<T> popup;
    private Node progressIndicator;
    private EventHandler<AutoCompletionEvent<T>> onAutoCompleted;
    /**
     * The single request whose answer may still be shown, or null when none is running;
     * showSuggestions compares against it to drop stale answers.
     */
    private SuggestionTask current;
    /**
     * True only while a chosen suggestion is being written back, so the resulting text change is
     * ignored.
     */
    private boolean ignoreInput;

    public AutoCompletionTextBinding2(TextField completionTarget,
                                      Callback<AutoCompletionBinding.ISuggestionRequest, Collection<T>> suggestionProvider,
                                      StringConverter<T> converter) {
        this.completionTarget = completionTarget;
        this.suggestionProvider = suggestionProvider;
        this.converter = converter;
        completionTarget.textProperty().addListener(textListener);
        completionTarget.focusedProperty().addListener(focusListener);
        // Reads the text when the pause ends, not when the change happened, so the request sees
        // the latest text.
        delay.setOnFinished(e -> requestSuggestions(completionTarget.getText()));
    }

    protected AutoCompletePopup<T> createAutoCompletePopup() {
        return new AutoCompletePopup<>();
    }

    /** Made on first use, so a subclass's popup may rely on the subclass's own fields. */
    public AutoCompletePopup<T> getAutoCompletionPopup() {
        if (popup == null) {
            popup = createAutoCompletePopup();
            popup.setConverter(converter);
            popup.setOnSuggestion(e -> {
                // Set before writing and cleared in finally, so a throwing handler can't leave
                // later typing ignored.
                ignoreInput = true;
                try {
                    completeUserInput(e.getSuggestion());
                    // Fields filled from the suggestion may include this one; that is no new input.
                    if (onAutoCompleted != null) {
                        onAutoCompleted.handle(new AutoCompletionEvent<>(e.getSuggestion()));
                    }
                } finally {
                    ignoreInput = false;
                }
                hidePopup();
            });
        }
        return popup;
    }

    public void setDelay(long millis) {
        delay.setDuration(Duration.millis(millis));
    }

    public void setProgressIndicator(Node progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    public void setOnAutoCompleted(EventHandler<AutoCompletionEvent<T>> onAutoCompleted) {
        this.onAutoCompleted = onAutoCompleted;
    }

    /**
     * Subclasses may override this to fill more than this field; the default puts the caret after
     * the inserted text.
     */
    protected void completeUserInput(T completion) {
        completionTarget.setText(converter.toString(completion));
        completionTarget.positionCaret(completionTarget.getText().length());
    }

    /**
     * Stops the pause first so it can't start a new task after the current one is cancelled.
     */
    public void dispose() {
        delay.stop();
        cancelCurrent();
        completionTarget.textProperty().removeListener(textListener);
        completionTarget.focusedProperty().removeListener(focusListener);
        hidePopup();
    }

    private void onTextChanged(String text) {
        if (ignoreInput) {
            return;
        }
        // Cancels even for empty text, so a late answer for the old text is never shown.
        cancelCurrent();
        if (text == null || text.isEmpty()) {
            delay.stop();
            hidePopup();
        } else if (completionTarget.isFocused()) {
            delay.playFromStart();
        }
    }

    private void requestSuggestions(String text) {
        // Keeps at most one task alive; cancelCurrent hides the progress node, and the next steps
        // show it again for the new task.
        cancelCurrent();
        current = new SuggestionTask(text);
        setProgressVisible(true);
        Thread thread = new Thread(current, "autocompletion");
        // Daemon, so a provider that never returns doesn't keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private void cancelCurrent() {
        if (current != null) {
            // Task.cancel moves the task to the cancelled state, so its succeeded handler never
            // runs; a provider already inside call may keep going, but its result is discarded.
            current.cancel();
            current = null;
            setProgressVisible(false);
        }
    }

    private void setProgressVisible(boolean visible) {
        if (progressIndicator != null) {
            progressIndicator.setVisible(visible);
        }
    }

    private void showSuggestions(SuggestionTask task, Collection<T> suggestions) {
        // Drops stale answers. Example: typing "ab" then "abc" cancels the "ab" task and makes the
        // "abc" task current, so a late "ab" result returns here.
        if (task != current) {
            return;
        }
        current = null;
        setProgressVisible(false);
        AutoCompletePopup<T> p = getAutoCompletionPopup();
        // Suggestions are stored even when the popup ends up hidden.
        p.getSuggestions().setAll(suggestions);
        // Hidden when there is nothing to show, the user has left the field, or the field has no
        // scene to anchor the popup to.
        if (suggestions.isEmpty() || !completionTarget.isFocused() || completionTarget.getScene() == null) {
            hidePopup();
        } else if (!p.isShowing()) {
            p.show(completionTarget);
        }
    }

    private void hidePopup() {
        if (popup != null) {
            popup.hide();
        }
    }

    /**
     * The task is itself the request handed to the provider: getUserText gives the text, and
     * Task's isCancelled tells the provider whether a newer request has replaced this one.
     */
    private class SuggestionTask extends Task<Collection<T>> implements AutoCompletionBinding.ISuggestionRequest {
        private final String userText;

        SuggestionTask(String userText) {
            this.userText = userText;
            // Task handlers run on the FX thread; a null result is treated as an empty list.
            setOnSucceeded(e -> showSuggestions(this, getValue() != null ? getValue() : Collections.emptyList()));
            // A failing provider yields an empty list, which hides the popup and clears the
            // progress node.
            setOnFailed(e -> showSuggestions(this, Collections.emptyList()));
        }

        @Override
        protected Collection<T> call() {
            return suggestionProvider.call(this);
        }

        @Override
        public String getUserText() {
            return userText;
        }
    }
}
