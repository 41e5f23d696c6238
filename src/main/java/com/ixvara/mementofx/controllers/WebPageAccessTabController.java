/*
 * Binds a page's access settings to the access tab: an access-type choice, a password row shown
 * only for type 1, and a list of users and groups shown only for type 2. init must run once with
 * the page before any button is used, because it fills the controls from page.auth(), attaches the
 * listeners that write each edit back, and builds the popover that onAddUser shows. The current
 * user's groups are shown in short form and turned back into the stored form whenever the list
 * changes. copyPassword puts the current password on the system clipboard.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.PasswordTextField;
import atlantafx.base.controls.Popover;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;

public class WebPageAccessTabController {
    public ChoiceBox<Integer> accessChoiceBox;
    public HBox passwordAccessNodes;
    public PasswordTextField passwordField;
    public FontIcon passwordIcon;

    public ListView<String> usersList;
    public HBox usersNodes;
    public Button addUserButton;
    public Button deleteUserButton;

    /**
     * Built once in initAddUserPopup and reused on each show, so onAddUser depends on init having
     * run.
     */
    private Popover addUserPopup;

    public void init(WebPagesController.WebPageModelObservable page) {
        // Items 0 to 3 are access-type codes; the converter labels each one by key suffix, so 2 is
        // shown as the text for "web.page.access.2".
        accessChoiceBox.setItems(FXCollections.observableArrayList(0, 1, 2, 3));
        accessChoiceBox.setConverter(TextUtils.creteStringConverter(i -> CommonStrings.getString("web.page.access." + i)));
        // The stored type is selected before the listener is attached, so loading it is not
        // written back to the model.
        accessChoiceBox.getSelectionModel().select(page.auth().authType().get());
        accessChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> page.auth().authType().set(newValue));

        // The text is copied from the model only once; after this, only the listener below keeps
        // the two in step, so later model changes don't reach the field.
        passwordField.setText(page.auth().pass().get());
        passwordField.passwordProperty().addListener((observable, oldValue, newValue) -> page.auth().pass().set(newValue));
        // The password row appears only for access type 1, and binding managed to visible also
        // frees its layout space while it is hidden.
        passwordAccessNodes.visibleProperty().bind(accessChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo(1));
        passwordAccessNodes.managedProperty().bind(passwordAccessNodes.visibleProperty());
        passwordIcon.setOnMouseClicked(e->{
            // The icon is chosen from the state before the toggle: hiding the password sets
            // "fth-eye-off", and revealing it sets "fth-eye".
            passwordIcon.setIconLiteral(passwordField.getRevealPassword() ? "fth-eye-off" : "fth-eye");
            passwordField.setRevealPassword(!passwordField.getRevealPassword());
        });

        usersNodes.visibleProperty().bind(accessChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo(2));
        usersNodes.managedProperty().bind(usersNodes.visibleProperty());

        // The list is filled in display form before its listener is attached, so this first fill
        // doesn't rewrite page.auth().users().
        usersList.getItems().addAll(page.auth().users().stream().map(this::shortUserGroupName).toList());
        // Any change replaces the whole model list with the displayed items, re-qualified. With
        // user "ann", "@team" is stored as "@ann:team", and plain user names and items shown as
        // stored (another user's groups) are stored unchanged.
        usersList.getItems().addListener((ListChangeListener<Object>) change -> page.auth().users().setAll(usersList.getItems().stream()
                .map(u -> page.auth().users().contains(u) ? u : fullUserGroupName(u)).toList()));
        // Delete is enabled only while a row is selected, so onDeleteUser always has an item to
        // remove.
        deleteUserButton.disableProperty().bind(usersList.getSelectionModel().selectedItemProperty().isNull());

        initAddUserPopup();
    }

    // Groups ("@name") are stored qualified with the current user's name: "@user:name"
    private String fullUserGroupName(String username){
        if(username.startsWith("@")) {
            username = "@" + MementoAPI.GET.getUserName() + ":" + username.substring(1);
        }
        return username;
    }

    private String shortUserGroupName(String group){
        // Only the current user's groups are shortened: for "ann", only the part after the first
        // ":" is kept, so "@ann:team" becomes "@team". A name with more colons keeps only its
        // second part, so "@ann:b:c" becomes "@b". Other users' groups are shown as stored.
        if(group.startsWith("@" + MementoAPI.GET.getUserName() + ":")){
            group = "@" + group.split(":")[1];
        }
        return group;
    }

    private void initAddUserPopup() {
        // The loader gives both the popover content and its controller; the callback adds the
        // entered name to the list, which fires the model listener in init, and then hides the
        // popover.
        FXMLLoaderHelper<AddPermissionUserController> loader = new FXMLLoaderHelper<>("/views/add_permission_user.fxml");
        addUserPopup = new Popover(loader.getLayout());
        loader.getController().init(s->{
            usersList.getItems().add(s);
            addUserPopup.hide();
        }, new SimpleBooleanProperty(false), addUserPopup);
        addUserPopup.setTitle(CommonStrings.getString("library.permissions.add_user"));
        addUserPopup.setArrowLocation(Popover.ArrowLocation.TOP_LEFT);
    }

    public void copyPassword(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Copies the password whether or not it is currently revealed.
        content.putString(passwordField.getPassword());
        clipboard.setContent(content);
    }

    public void onAddUser(ActionEvent actionEvent) {
        // Anchored at the add button, with the arrow at the top left as set in initAddUserPopup.
        addUserPopup.show(addUserButton);
    }

    public void onDeleteUser(ActionEvent actionEvent) {
        // Removing the item fires the list listener set in init, which rewrites the stored users
        // from what remains.
        usersList.getItems().remove(usersList.getSelectionModel().getSelectedItem());
    }
}
