/*
 * Lets the user pick several members of a library's team. init fills the list from
 * getLibraryTeamUsers, and onOk copies the selection before closing. getSelectedUsers therefore
 * returns null after a cancel, and a list, possibly empty, after OK.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.stage.Stage;

/**
 * Picks users of a library's team (view select_user_list.fxml). The selection is null until OK.
 */
public class SelectUserController {
    @FXML public ListView<UserProfileModel3> usersList;

    private List<UserProfileModel3> selectedUsers;

    /** The team members of the library with a known profile, less the excluded logins, by name. */
    public static List<UserProfileModel3> getLibraryTeamUsers(String libUUID, Set<String> excludeUsers) {
        LibraryTeam team = Database.DB.librariesUsers().get(libUUID);
        if (team == null) {
            return new ArrayList<>();
        }
        // Excluded logins are removed first, and users without a stored profile are dropped.
        // excludeUsers must not be null. The result is sorted by display name ignoring case.
        return team.getUsers().stream().filter(u -> !excludeUsers.contains(u))
                .map(u -> Database.DB.getUserProfile(u)).filter(Objects::nonNull)
                .sorted(Comparator.comparing(UserProfileModel3::getDisplayName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public void init(String libUUID, Set<String> excludeUsers) {
        // Multiple selection allows several members to be picked in one dialog.
        usersList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        usersList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(UserProfileModel3 item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getDisplayName());
            }
        });
        usersList.getItems().setAll(getLibraryTeamUsers(libUUID, excludeUsers));
        usersList.setOnMouseClicked(e -> {
            // Double-click confirms even with nothing selected, which yields an empty list rather
            // than null.
            if (e.getClickCount() == 2) onOk(null);
        });
    }

    public void onOk(ActionEvent actionEvent) {
        // Copies the selection so the result no longer depends on the list view's selection model.
        selectedUsers = new ArrayList<>(usersList.getSelectionModel().getSelectedItems());
        close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    private void close() {
        ((Stage) usersList.getScene().getWindow()).close();
    }

    public List<UserProfileModel3> getSelectedUsers() {
        return selectedUsers;
    }
}
