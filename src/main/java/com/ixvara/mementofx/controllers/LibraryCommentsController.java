/*
 * Shows all of a library's comments in one list with entry titles, plus a box for sending a
 * comment. Selecting a comment asks the library controller to open the entry it belongs to. onOpen
 * scrolls to the last comment, focuses the input, clears the selection and refreshes the title.
 * init must run before onOpen, since onOpen uses libraryController.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.CommentsListCell;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import org.jetbrains.annotations.NotNull;

public class LibraryCommentsController extends BorderPane {

    public ListView<EntryCommentModel3> commentsListView;
    public Label listTitle;
    /**
     * Profiles snapshot taken in init and used by every cell to show comment authors.
     */
    private Map<String, UserProfileModel3> userProfiles;
    private LibraryController libraryController;

    @FXML
    SendCommentController sendCommentController;

    public void init(LocalLibrary library,
                     ObservableList<EntryCommentModel3> comments,
                     LibraryController libraryController) {
        this.libraryController = libraryController;
        commentsListView.setItems(comments);

        userProfiles = Database.DB.userProfiles();
        // A username with no stored profile gets a placeholder profile holding just that name, so
        // a cell always has a profile to render.
        commentsListView.setCellFactory(commentsListView ->  new CommentsListCell(
                u -> userProfiles.getOrDefault(u,
                        new UserProfileModel3().setUsername(u)),
                library.getUuid()).showEntryTitle(true));

        // The send box gets a new, empty property and the library UUID.
        sendCommentController.init(new SimpleObjectProperty<>(), library.getUuid());

        commentsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Selection changes to null, such as from clearSelection, open nothing.
            if(newValue != null){
                libraryController.openViewEntryByComment(newValue);
            }
        });
    }

    public void onOpen() {
        // Skipped on an empty list to avoid scrolling to index -1.
        if(!commentsListView.getItems().isEmpty()) {
            commentsListView.scrollTo(commentsListView.getItems().size()-1);
        }

        sendCommentController.focusTextArea();

        // Clearing the selection lets picking the same comment again count as a change, so it
        // opens again.
        commentsListView.getSelectionModel().clearSelection();

        LocalLibrary library = libraryController.getLibrary();
        listTitle.setText(buildListTitle(library).toString());
    }

    @NotNull
    public StringBuilder buildListTitle(LocalLibrary library) {
        StringBuilder listTitleStr = new StringBuilder(CommonStrings
                .getString("comments"));
        return listTitleStr;
    }
}
