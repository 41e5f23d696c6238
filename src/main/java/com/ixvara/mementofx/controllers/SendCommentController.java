/*
 * Lets the user write a comment on the selected entry, or on the library itself when no entry is
 * selected, and sends it in the background. init must run first: it creates the AddCommentService
 * and binds the progress indicator, the send button and the text area to the service's running
 * state. A send goes from onSendComment to the service's task. The task posts the comment to the
 * server, stores its id among the library's read comment ids and returns a comment model built on
 * this machine. On success, onAddComment adds that model to the comments cache, clears the input
 * and posts events so other views can refresh.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class SendCommentController {
    public TextArea commentTextArea;
    public Button sendButton;
    public ProgressIndicator sendProgress;

    private AddCommentService addCommentService;
    private ReadOnlyObjectProperty<Entry> selectedEntry;
    private String libraryId;

    /**
     * Ctrl+Enter in the text area sends the comment, the same as clicking the send button.
     */
    private static final KeyCombination sendCommentKeyComb = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN);

    public void init(ReadOnlyObjectProperty<Entry> selectedEntry, String libraryId) {
        this.libraryId = libraryId;
        this.selectedEntry = selectedEntry;

        addCommentService = new AddCommentService();
        addCommentService.setOnSucceeded(this::onAddComment);
        sendProgress.visibleProperty().bind(addCommentService.runningProperty());

        // An event filter sees the key before the text area handles it. The non-empty check
        // matches the button's disable binding, so an empty comment cannot be sent from the
        // keyboard either.
        commentTextArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if(commentTextArea.getText().length()>0 && sendCommentKeyComb.match(event)){
                onSendComment(null);
            }
        });

        // While the service runs, the progress indicator takes the button's place and the text
        // area is disabled, so the message cannot be edited or sent again mid-send.
        sendButton.visibleProperty().bind(sendProgress.visibleProperty().not());
        commentTextArea.disableProperty().bind(sendProgress.visibleProperty());
        sendButton.disableProperty().bind(commentTextArea.textProperty().isEmpty());
    }

    /**
     * Reads the entry and text at the moment of sending. The entry may be null, which the task
     * turns into "root". The key filter calls this with a null event.
     */
    public void onSendComment(ActionEvent actionEvent) {
        addCommentService.send(libraryId, selectedEntry.get(), commentTextArea.getText());
        MementoApp.app.gaEventHit("feature", "send_comment", null);
    }

    /**
     * Runs on the FX thread after the task succeeds; getValue() is the comment model returned by
     * call().
     */
    private void onAddComment(WorkerStateEvent event) {
        LibrariesCommentsCache.GET.add(libraryId, addCommentService.getValue());

        commentTextArea.setText("");
        commentTextArea.requestFocus();
        
        MementoApp.app.getEventBus().post(new AddCommentEvent(libraryId, addCommentService.getValue())).now();

        // Checks the current selection, which may not be the entry the comment was sent for; with
        // no selection only AddCommentEvent is posted.
        if(selectedEntry.get() != null) {
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(selectedEntry.get(), false).setOnlyRefreshList(true)).now();
        }
    }

    public void focusTextArea() {
        commentTextArea.requestFocus();
    }

    /**
     * One instance is reused for every send. Its fields hold the arguments of the latest send call
     * and are read by the task when it runs.
     */
    private static class AddCommentService extends Service<EntryCommentModel3> {
        private String libraryId;
        private Entry entry;
        private String message;


        /**
         * restart() cancels a task that is still running and starts a new one, so each call gets a
         * fresh task.
         */
        public void send(String libraryId, Entry entry, String message) {
            this.libraryId = libraryId;
            this.entry = entry;
            this.message = message;

            restart();
        }

        @Override
        protected Task<EntryCommentModel3> createTask() {
            return new Task<EntryCommentModel3>() {

                @Override
                protected EntryCommentModel3 call() throws Exception {
                    // A comment with no entry is attached to "root" on the server and in the
                    // model.
                    String entryUUID = entry != null ? entry.getUUID() : "root";
                    long id = MementoAPI.GET.addComment(libraryId, entryUUID, message);
                    // The model is filled in locally instead of being fetched back, so createTime
                    // comes from this machine's clock and editTime starts equal to it.
                    EntryCommentModel3 comment = new EntryCommentModel3();
                    comment.createTime = new Date().getTime();
                    comment.editTime = comment.createTime;
                    comment.entryId = entryUUID;
                    comment.author = MementoAPI.GET.getUserName();
                    comment.message = message;
                    comment.id = id;
                    // The new id is recorded as read for this library and committed, so the user's
                    // own comment is stored as already read.
                    Database.DB.getReadCommentIds(libraryId).add(id);
                    Database.DB.commit();
                    return comment;
                }
            };
        }
    }
}
