/*
 * Manages slave user accounts and user groups against a cloud service, using two tables and a
 * licence counter. initialize wires the columns and background services, then starts one load
 * whose result fills both tables, the shared id-to-title group map and the licence total. Edits to
 * a user's status or groups change the row locally first, then send a fresh service request whose
 * success handler is copied from a template service field, so a toast appears and the counter
 * updates when the request completes. The licence total and the active-user count together gate
 * status changes, new users and new groups.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.AddUserGroupService;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetSlaveUserStatusService;
import com.ixvara.mementofx.client.SetUserGroupsService;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as its own FXML controller; initialize dereferences most of the public control fields, so
 * they must be injected before it runs.
 */
public class UsersManagerDialogController extends BorderPane implements Initializable {

    public ProgressIndicator progress;

    public TableView<MementoGetSlaveUsersCommand.SlaveUser> usersTable;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userFullNameColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, String> userEmailColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, UserStatus> userStatusColumn;
    public TableColumn<MementoGetSlaveUsersCommand.SlaveUser, ObservableList<Long>> userGroupColumn;
    public Label licensesUsed;

    public TabPane tabPane;
    public TableView<UserGroupModel3> groupsTable;
    public TableColumn<UserGroupModel3, String> groupNameColumn;
    public TableColumn<UserGroupModel3, String> groupMembersColumn;
    public Tab usersTab;
    public Tab groupsTab;
    public HBox bottomToolbar;
    public TableColumn<UserGroupModel3, Button> deleteGroupColumn;
    public StackPane stackPane;

    /**
     * Never started in this class; it only holds the success handler that each per-edit status
     * request copies.
     */
    private SetSlaveUserStatusService setSlaveUserStatusService = new SetSlaveUserStatusService();
    /**
     * Stays 0 until the first load succeeds, so before that createNewGroup is refused and
     * createNewUser shows the limit dialog, since 0 <= 0 active users.
     */
    private int totalLicenses;
    private GetSlaveUsersService getSlaveUsersService;
    /**
     * Like setSlaveUserStatusService, used only as the holder of the success handler for per-edit
     * group requests.
     */
    private SetUserGroupsService setSlaveUserGroupsService = new SetUserGroupsService();
    /**
     * Group id to title, read by group cells, toasts and getGroupsText; replaced on each load,
     * added to on group creation and trimmed on deletion.
     */
    private Map<Long, String> groups = new LinkedHashMap<>();
    private AddUserGroupService addUserGroupService = new AddUserGroupService();
    private Toast snackbar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        userNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProfile().getUsername()));
        userFullNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProfile().getName()));
        userEmailColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getEmail()));

        // A fresh UserStatus per row; equals compares only the flag, so the choice box matches it
        // to the shared DELETED or ACTIVE entry.
        userStatusColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new UserStatus(param.getValue().isDeleted())));
        userStatusColumn.setCellFactory(param -> new UserStatusChoiceBoxTableCell<>());
        userStatusColumn.setOnEditCommit(event -> {
            // The row is updated before the request, so getActiveUsers() counts it at once.
            // Each edit runs its own request, so a later edit does not cancel an earlier one.
            event.getRowValue().setDeleted(event.getNewValue().deleted);
            SetSlaveUserStatusService service = new SetSlaveUserStatusService();
            service.setOnSucceeded(setSlaveUserStatusService.getOnSucceeded());
            service.restart(event.getRowValue(), event.getNewValue().deleted);
        });

        // The cell works on a copy of the row's list, so the row only changes when the edit is
        // committed below.
        userGroupColumn.setCellValueFactory(param -> new SimpleListProperty<>(FXCollections.observableArrayList(param.getValue().getGroups())));
        userGroupColumn.setCellFactory(param -> new GroupTableCell<>(groups));
        userGroupColumn.setOnEditCommit(event -> {
            // Ignores order but counts duplicates, so [2, 5] committed over [5, 2] sends no
            // request and changes nothing.
            if (!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getGroups())) {
                event.getRowValue().setGroups(new ArrayList<>(event.getNewValue()));
                // The members column is computed from the users' group lists, so it must be
                // redrawn after a membership change.
                groupsTable.refresh();
                SetUserGroupsService service = new SetUserGroupsService();
                service.setOnSucceeded(setSlaveUserGroupsService.getOnSucceeded());
                service.restart(event.getRowValue(), event.getNewValue());
            }
        });

        // Each row's button runs onDeleteGroup, which asks for confirmation before removing
        // anything.
        deleteGroupColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"), "fth-trash", this::onDeleteGroup));

        getSlaveUsersService = new GetSlaveUsersService();
        // While the load runs, only the progress indicator shows; the tabs and bottom toolbar
        // reappear when it finishes, including after the reload in createNewUser.
        progress.visibleProperty().bind(getSlaveUsersService.runningProperty());
        tabPane.visibleProperty().bind(progress.visibleProperty().not());
        bottomToolbar.visibleProperty().bind(tabPane.visibleProperty());
        getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
        getSlaveUsersService.start();
        // Creating the toast after start() is fine because Service callbacks run on the FX thread,
        // which stays busy in initialize until it returns.
        snackbar = new Toast(stackPane);
        setSlaveUserStatusService.setOnSucceeded(event -> {
            SetSlaveUserStatusService service = (SetSlaveUserStatusService) event.getSource();
            // The message key follows the returned user's deleted flag and is formatted with its
            // login.
            snackbar.enqueue(new ToastMessageBuilder().setMessage(String.format(CommonStrings.getString(service.getValue().isDeleted() ? "user.status.deleted.message" : "user.status.active.message"), service.getValue().getLogin())).build());
            // Recounts from the local rows, which already hold the new flag.
            updateTotalLicenses();
        });
        setSlaveUserGroupsService.setOnSucceeded(event -> {
            SetUserGroupsService service = (SetUserGroupsService) event.getSource();
            // An empty group list gives the excluded message; otherwise the included message lists
            // the titles via getGroupsText.
            snackbar.enqueue(new ToastMessageBuilder().setMessage(service.getValue().getGroups().isEmpty() ? String.format(CommonStrings.getString("user.groups.excluded"), service.getValue().getLogin()) : String.format(CommonStrings.getString("user.groups.included"), service.getValue().getLogin(), getGroupsText(service.getValue().getGroups()))).build());
        });
        groupNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getTitle()));
        groupMembersColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(getUsersByGroup(param.getValue())));
        addUserGroupService.setOnSucceeded(event -> {
            UserGroupModel3 group = addUserGroupService.getValue();
            groupsTable.getItems().add(group);
            groups.put(group.getId(), group.getTitle());
            snackbar.enqueue(new ToastMessageBuilder().setMessage(String.format(CommonStrings.getString("user_manager.group.create.success"), group.getTitle())).build());
            // Redraws user rows so group cells reflect the map entry just added.
            usersTable.refresh();
        });
    }

    /**
     * Removes the group locally from the groups table, the map and every user's membership list,
     * then sends the delete in the background; the local removal neither waits for nor depends on
     * the request's result.
     */
    private void onDeleteGroup(UserGroupModel3 group) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("users_manager.groups.delete.confirmation"), group.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            groupsTable.getItems().remove(group);
            groups.remove(group.getId());
            // Each user's group list is changed in place, so the refresh that follows is needed to
            // show it.
            usersTable.getItems().forEach(su -> su.getGroups().remove(group.getId()));
            usersTable.refresh();
            new CloudCommandService<>(()->MementoAPI.GET.deleteUserGroup(group.getId())).start();
        }
    }

    public ProgressIndicator getProgress() {
        return progress;
    }

    /**
     * Joins the logins of users whose group list contains the id, e.g. "ann, bob"; gives an empty
     * string when none do.
     */
    private String getUsersByGroup(UserGroupModel3 group) {
        return usersTable.getItems().stream().filter(u -> u.getGroups().contains(group.getId())).map(MementoGetSlaveUsersCommand.SlaveUser::getLogin).collect(Collectors.joining(", "));
    }

    private String getGroupsText(Collection<Long> ids) {
        // Ids with no entry in the map are dropped, e.g. ids [1, 9] with only 1 mapped yields just
        // the title of 1.
        return ids.stream().map(i->groups.get(i)).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    /**
     * Non-static so it can read totalLicenses and getActiveUsers of the enclosing dialog.
     */
    public class UserStatusChoiceBoxTableCell<S> extends ChoiceBoxTableCell<S, UserStatus> {
        public UserStatusChoiceBoxTableCell() {
            super(FXCollections.observableArrayList(UserStatus.DELETED, UserStatus.ACTIVE));
        }

        @Override
        public void startEdit() {
            super.startEdit();
            ChoiceBox<UserStatus> choiceBox = (ChoiceBox) getGraphic();
            // At or over the limit, e.g. 5 licences and 5 active users, a deleted row loses the
            // ACTIVE choice so it cannot be reactivated; below the limit ACTIVE is put back, since
            // the cell's choice box is reused across edits.
            if (totalLicenses <= getActiveUsers()) {
                if (getItem().deleted) {
                    choiceBox.getItems().remove(UserStatus.ACTIVE);
                }
            } else {
                if (!choiceBox.getItems().contains(UserStatus.ACTIVE)) {
                    choiceBox.getItems().add(UserStatus.ACTIVE);
                }
            }
        }
    }

    /**
     * Two shared constants supply the choice list while cell values are fresh instances; equality
     * and hash depend only on the flag so they match, and toString gives a localized label keyed
     * by the flag.
     */
    public static class UserStatus {
        static UserStatus DELETED = new UserStatus(true);
        static UserStatus ACTIVE = new UserStatus(false);
        private boolean deleted;
        private UserStatus(boolean deleted) {
            this.deleted = deleted;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserStatus that = (UserStatus) o;
            return deleted == that.deleted;
        }

        @Override
        public int hashCode() {
            return (deleted ? 1 : 0);
        }

        @Override
        public String toString() {
            return CommonStrings.getString("user.status." + (deleted ? "deleted" : "active"));
        }
    }

    /**
     * Shows each id as its title from the shared map, or "Unknown" if absent; the choices are a
     * copy of the map's keys taken when the cell is built.
     */
    private static class GroupTableCell<S> extends CheckComboBoxTableCell<S, Long> {
        public GroupTableCell(Map<Long, String> groups) {
            super(TextUtils.creteStringConverter(i->groups.containsKey(i) ? groups.get(i) : "Unknown"), FXCollections.observableArrayList(groups.keySet()));
        }

        @Override
        public void startEdit() {
            super.startEdit();

        }
    }

    /**
     * Users must be set before the groups table, because its members column is computed from the
     * loaded users; toMap throws IllegalStateException if two groups share an id.
     */
    private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult event) {
        groups = event.getGroups().stream().collect(Collectors.toMap(UserGroupModel3::getId, UserGroupModel3::getTitle));
        usersTable.getItems().setAll(event.getUsers());
        totalLicenses = event.getStorage().getSlaveUsers();

        // Must follow the assignment of totalLicenses so the label shows the new limit.
        updateTotalLicenses();

        groupsTable.getItems().setAll(event.getGroups());
    }

    private void updateTotalLicenses() {
        long activeUsers = getActiveUsers();
        // Shows active rows against the limit, e.g. 3 and 5.
        licensesUsed.setText(String.format(CommonStrings.getString("users_manager.licenses"), activeUsers, totalLicenses));
    }

    private long getActiveUsers() {
        // Counts rows whose deleted flag is false, using local flags that edits change before
        // their requests finish.
        return usersTable.getItems().stream().filter(slaveUser -> !slaveUser.isDeleted()).count();
    }

    /**
     * Shows the users tab, then either the limit dialog when active users already fill the
     * licences, or the account dialog in slave mode, reloading everything once an account is
     * returned.
     */
    public void createNewUser() {
        tabPane.getSelectionModel().select(usersTab);
        if (totalLicenses <= getActiveUsers()) {
            new CloudLimitDialog("create_account", CommonStrings.getString("user.limit.message"), false).show();
        } else {
            new CreateAccountDialog().setSlave(true).showAndWait().ifPresent(authPair -> {
                getSlaveUsersService.restart();
            });
        }
    }

    /**
     * Refused when the limit is 0, which also covers the time before the first load; otherwise the
     * name entered is sent to the add service, whose success handler adds the group to the table
     * and map.
     */
    public void createNewGroup() {
        if (totalLicenses == 0) {
            new CloudLimitDialog("user_manager.group.create", CommonStrings.getString("user_manager.group.not_available"), false).show();
            return;
        }
        tabPane.getSelectionModel().select(groupsTab);
        TextInputDialog textInputDialog = new TextInputDialog();
        textInputDialog.setTitle(CommonStrings.getString("user_manager.group.create"));
        textInputDialog.setGraphic(null);
        textInputDialog.setContentText(CommonStrings.getString("user_manager.group.create.hint"));
        textInputDialog.setHeaderText(null);
        // OK stays disabled while the name field is empty.
        textInputDialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(textInputDialog.getEditor().textProperty().isEmpty());
        textInputDialog.showAndWait().ifPresent(groupName -> {
            addUserGroupService.restart(groupName);
        });
    }
}
