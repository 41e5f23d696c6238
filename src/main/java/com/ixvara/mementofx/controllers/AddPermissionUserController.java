/*
 * Popover body for choosing a user or group to grant permissions to, either by typed name or by
 * double-clicking a team entry. init stores the callback that receives the chosen name and ties
 * the find button and spinner to an outside running flag. On corporate accounts it loads team
 * users and groups in a background service and fills a tree that stays hidden until it has
 * content. Corporate members see no groups and no user-manager button, and closing the users
 * manager reloads the list.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.Popover;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

public class AddPermissionUserController extends VBox implements Initializable {
    public TextField userName;
    public Button findButton;
    public ProgressIndicator progress;
    public Label errorMessageLabel;
    public TreeView teamTreeView;

    private Consumer<String> findCallback;
    private Popover popOver;

    private GetSlaveUsersService getSlaveUsersService;
    public Button openUserManagerButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    public void setError(String error) {
        errorMessageLabel.setText(error);
    }

    /**
     * setProgress belongs to the caller; while it is true the find button is hidden and the
     * spinner shown.
     */
    public void init(Consumer<String> findCallback, ReadOnlyBooleanProperty setProgress, Popover popOver) {
        this.findCallback = findCallback;
        this.popOver = popOver;

        findButton.visibleProperty().bind(setProgress.not());
        progress.visibleProperty().bind(setProgress);

        // Without a corporate account the service stays null and the tree keeps an empty root, so
        // the tree stays hidden.
        if (MementoAPI.GET.isCorporate()) {
            getSlaveUsersService = new GetSlaveUsersService();
            getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
            getSlaveUsersService.start();

            if (MementoAPI.GET.isCorporateMemember()) {
                openUserManagerButton.setVisible(false);
                openUserManagerButton.setManaged(false);
            }
        }

        // The tree becomes visible only once the root has children, that is after onLoadSlaveUsers
        // adds the category nodes.
        teamTreeView.setRoot(new TreeItem<>("root"));
        teamTreeView.visibleProperty().bind(Bindings.isNotEmpty(teamTreeView.getRoot().getChildren()));
        teamTreeView.managedProperty().bind(teamTreeView.visibleProperty());
        //double click on item
        teamTreeView.setOnMouseClicked(event -> {
            // Category header items hold plain strings, so onSelectTeamItem ignores them.
            if (event.getClickCount() == 2 && teamTreeView.getSelectionModel().getSelectedItem() != null) {
                onSelectTeamItem(((TreeItem)teamTreeView.getSelectionModel().getSelectedItem()).getValue());
            }
        });

        // The error line takes space only while it has text.
        errorMessageLabel.visibleProperty().bind(errorMessageLabel.textProperty().isNotEmpty());
        errorMessageLabel.managedProperty().bind(errorMessageLabel.visibleProperty());
    }

    private void onSelectTeamItem(Object value) {
        if (value instanceof TreeItemUserValue) {
            findCallback.accept(((TreeItemUserValue) value).user.getLogin());
        } else if (value instanceof TreeItemGroupValue) {
            findCallback.accept("@" + ((TreeItemGroupValue)value).group.getTitle());
        }
    }

    /**
     * Rebuilds the tree from scratch on each load, so a reload after the users manager replaces
     * entries instead of duplicating them. Deleted users are left out.
     */
    private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult slaveUsersResult) {
        teamTreeView.getRoot().getChildren().clear();

        TreeItem teamUsersRoot = new TreeItem(CommonStrings.getString("team_users"));
        teamUsersRoot.setExpanded(true);
        teamUsersRoot.getChildren().setAll(
                slaveUsersResult.getUsers().stream().filter(u -> !u.isDeleted())
                        .map(u -> new TreeItem<>(new TreeItemUserValue(u))).collect(Collectors.toList()));

        teamTreeView.getRoot().getChildren().add(teamUsersRoot);

        if (!MementoAPI.GET.isCorporateMemember()) {
            TreeItem teamGroupsRoot = new TreeItem(CommonStrings.getString("team_groups"));
            teamGroupsRoot.setExpanded(true);
            teamGroupsRoot.getChildren().setAll(
                    slaveUsersResult.getGroups().stream()
                            .map(g -> new TreeItem<>(new TreeItemGroupValue(g))).collect(Collectors.toList()));

            teamTreeView.getRoot().getChildren().add(teamGroupsRoot);
        }
    }

    /**
     * Tree value whose toString gives the text the default tree cell shows for a user, namely the
     * profile's full display name.
     */
    private static class TreeItemUserValue {
        private MementoGetSlaveUsersCommand.SlaveUser user;

        public TreeItemUserValue(MementoGetSlaveUsersCommand.SlaveUser user) {
            this.user = user;
        }

        @Override
        public String toString() {
            return user.getProfile().getDisplayNameFull();
        }
    }

    /**
     * Group counterpart of TreeItemUserValue, shown by title.
     */
    private static class TreeItemGroupValue {
        private UserGroupModel3 group;

        public TreeItemGroupValue(UserGroupModel3 group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return group.getTitle();
        }
    }

    public void onFind(ActionEvent actionEvent) {
        findCallback.accept(userName.getText());
    }

    /**
     * Blocks until the users manager closes, then reloads team users if the corporate service was
     * created.
     */
    public void openUsersManager(ActionEvent actionEvent) {
        new UsersManagerDialog().showAndWait();

        if (getSlaveUsersService != null) {
            getSlaveUsersService.restart();
        }
    }

    /**
     * Hides the popover without calling findCallback.
     */
    public void onCancel(ActionEvent actionEvent) {
        popOver.hide();
    }
}
