/*
 * Shows the account's access tokens in an editable table and sends every change to the server
 * through background services. initialize fills the library-name map, wires each column, then
 * starts listAccessTokensService, whose result replaces the table rows. The progress indicator and
 * the table swap visibility while that load runs. Permission check boxes and the libraries cell
 * write straight into the row's AccessToken3 and hand it to editAccessTokenService. generateToken
 * uses a separate service whose result is appended as a new row, and the copy and delete buttons
 * act on one row at a time.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.EditAccessTokenService;
import com.ixvara.mementofx.client.ListAccessTokensService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;

import org.apache.commons.collections.CollectionUtils;
import org.controlsfx.control.CheckComboBox;

public class AccessTokensController extends BorderPane implements Initializable {
    public TableView<AccessToken3> tokensTable;
    public ProgressIndicator progress;
    public TableColumn<AccessToken3, String> tokenColumn;
    public TableColumn<AccessToken3, Boolean> readColumn;
    public TableColumn<AccessToken3, Boolean> writeColumn;
    public TableColumn<AccessToken3, Boolean> createColumn;
    public TableColumn<AccessToken3, Boolean> deleteColumn;
    public TableColumn<AccessToken3, ObservableList<String>> librariesColumn;
    public TableColumn<AccessToken3, Button> deleteTokenColumn;
    public TableColumn<AccessToken3, Button> copyTokenColumn;

    /**
     * Loads the token list once, from initialize; its running state decides whether the progress
     * indicator or the table is visible.
     */
    private ListAccessTokensService listAccessTokensService = new ListAccessTokensService();

    /**
     * Shared by every permission and library edit; each change restarts it with the edited token.
     */
    private EditAccessTokenService editAccessTokenService = new EditAccessTokenService();

    /**
     * Kept apart from editAccessTokenService because its succeeded handler appends the result as a
     * new row, which would add a row after every edit if both used one service.
     */
    private EditAccessTokenService generateTokenService = new EditAccessTokenService();

    /**
     * Maps library id to display title in insertion order: "all" is put first, so it is always
     * index 0 in the libraries cell's choice list, which LibrariesTableCell relies on.
     */
    private Map<String, String> librariesNames = new LinkedHashMap<String, String>();


    public AccessTokensController(){
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        librariesNames.put("all", CommonStrings.getString("search.all_libraries"));

        // Only enabled libraries that the user owns are offered, sorted by LocalLibrary's natural
        // order.
        Database.DB.listEnabledLibraries().stream().filter(LocalLibrary::isOwner).sorted()
                .forEach(l -> librariesNames.put(l.getUuid(), l.getTitle()));

        tokenColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getId()));
        tokenColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // Each permission is one bit of the token's access mask: read 1, write 2, delete 4, create
        // 8.
        readColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), 1));
        readColumn.setCellFactory(CheckBoxTableCell.forTableColumn(readColumn));
        writeColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), 2));
        writeColumn.setCellFactory(CheckBoxTableCell.forTableColumn(writeColumn));
        createColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), 8));
        createColumn.setCellFactory(CheckBoxTableCell.forTableColumn(createColumn));
        deleteColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), 4));
        deleteColumn.setCellFactory(CheckBoxTableCell.forTableColumn(deleteColumn));

        librariesColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // The cell gets a new list holding the token's library ids, so editing it leaves the token
        // untouched until the edit is committed.
        librariesColumn.setCellValueFactory(param -> new SimpleListProperty<>(
                FXCollections.observableArrayList(param.getValue().getLibraries())));

        librariesColumn.setCellFactory(param -> new LibrariesTableCell(librariesNames));


        librariesColumn.setOnEditCommit(event -> {
            // isEqualCollection ignores order, so checking the same libraries again sends nothing;
            // otherwise the token's own list is replaced in place and the token is sent.
            if (!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getLibraries())) {
                event.getRowValue().getLibraries().clear();
                event.getRowValue().getLibraries().addAll(event.getNewValue());
                editAccessTokenService.restart(event.getRowValue());
            }
        });

        copyTokenColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null,
                CommonStrings.getString("tokens.copy.hint"), "fth-copy", this::onCopyToken));

        deleteTokenColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null,
                CommonStrings.getString("delete"), "fth-trash", this::onDeleteToken));

        generateTokenService.setOnSucceeded(event -> tokensTable.getItems().add(generateTokenService.getValue()));

        progress.visibleProperty().bind(listAccessTokensService.runningProperty());
        tokensTable.visibleProperty().bind(progress.visibleProperty().not());

        listAccessTokensService.setOnSucceeded(event ->
                tokensTable.getItems().setAll(listAccessTokensService.getValue()));

        listAccessTokensService.start();
    }

    /**
     * Only the token id goes to the system clipboard, as plain text.
     */
    private void onCopyToken(AccessToken3 token3) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(token3.getId());
        clipboard.setContent(content);
    }


    /**
     * On OK the row leaves the table at once, and the server delete runs afterwards in the
     * background, so the row is gone before that call finishes.
     */
    private void onDeleteToken(AccessToken3 token) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("tokens.delete.confirmation"), token.getId()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            tokensTable.getItems().remove(token);
            new CloudCommandService<>(() -> MementoAPI.GET.deleteAccessToken(token.getId())).start();
        }
    }

    /**
     * Builds the check-box value for one permission bit; setting the initial value does not fire
     * the listener, only later toggles do. Example: with access 3 (read and write), unchecking
     * write gives 3 & ~2 = 1, then checking create gives 1 | 8 = 9, and each toggle sends the
     * whole token.
     */
    private SimpleBooleanProperty createAccessBooleanProperty(AccessToken3 token, int accessFlag) {
        SimpleBooleanProperty property = new SimpleBooleanProperty((token.getAccess() & accessFlag) != 0);
        //update command
        property.addListener((observable, oldValue, newValue) -> {
            token.setAccess(newValue ? token.getAccess() | accessFlag : token.getAccess() & ~accessFlag);
            editAccessTokenService.restart(token);
        });

        return property;
    }

    /**
     * The new row appears only when generateTokenService succeeds and returns the stored token.
     */
    public void generateToken() {
        AccessToken3 token = AccessToken3.createDefault();
        generateTokenService.restart(token);
    }

    public EditAccessTokenService getGenerateTokenService() {
        return generateTokenService;
    }

    /**
     * Cell items are the map's keys, shown by title, with "Unknown" for ids the map lacks, such as
     * libraries that are not owned or not enabled here.
     */
    private static class LibrariesTableCell extends CheckComboBoxTableCell<AccessToken3, String> {
        public LibrariesTableCell(Map<String, String> librariesNames) {
            super(TextUtils.creteStringConverter(id ->  librariesNames.getOrDefault(id, "Unknown")),
                    FXCollections.observableArrayList(librariesNames.keySet()));
        }

        @Override
        public void startEdit() {
            super.startEdit();
        }

        @Override
        protected void onCustomizeChoiceBox(CheckComboBox<String> choiceBox) {
            //"all" and single libraries exclude each other
            choiceBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<Object>) c -> {
                // Example: with library A checked, checking "all" gives two checked items, so
                // every check is cleared and only "all" is checked again. With "all" checked,
                // checking B unchecks "all" and leaves B. Removals are ignored.
                while (c.next()) {
                    if (c.wasAdded()) {
                        if (c.getAddedSubList().contains("all") &&
                                choiceBox.getCheckModel().getCheckedItems().size() > 1) {
                            // Checking "all" again fires a nested add while only one item is
                            // checked, so neither branch runs and there is no loop.
                            choiceBox.getCheckModel().clearChecks();
                            choiceBox.getCheckModel().check(0);
                        } else if (!c.getAddedSubList().contains("all")) {
                            choiceBox.getCheckModel().clearCheck(0);
                        }
                    }
                }
            });
        }
    }
}
