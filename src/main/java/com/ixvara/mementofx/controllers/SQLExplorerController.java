/*
 * Provides a tabbed SQL editor for one library, where each Tab keeps its SQLExplorerTabController
 * as user data and getCurrentTabController reads it back for run, save, export and view creation.
 * init must run first: it restores the open tabs and saved queries from the library's
 * "sql_queries" option, stored as JSON. onClose writes the current tab titles and code back and
 * commits. The saved-queries menu is rebuilt from defaultQueries.saved each time that list
 * changes. Creating a custom view persists it, saves the tab state, closes the window and posts an
 * event to show the view.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.SortItemsDialog;
import com.ixvara.mementofx.events.ShowLibraryCustomView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class SQLExplorerController {
    public TabPane codeTabPane;
    public Button runButton;
    public Button saveButton;
    public MenuButton savedQueriesMenu;
    public Button exportButton;
    public Button createViewButton;
    private LocalLibrary library;

    /**
     * A title and SQL pair that Gson stores in the library options; the empty constructor gives
     * Gson a plain way to build instances.
     */
    public static class SQLQueryItem implements Serializable, ITitledObject {
        public String title;
        public String sql;

        public SQLQueryItem() {
        }

        public SQLQueryItem(String title, String sql) {
            this.title = title;
            this.sql = sql;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    /**
     * tabs mirrors the editor tabs as of the last onClose, and saved holds the named queries; both
     * start as empty lists, so a fresh object restores no tabs and no saved queries.
     */
    public static class SQLQueries implements Serializable {
        public List<SQLQueryItem> tabs = new ArrayList<>();
        public List<SQLQueryItem> saved = new ArrayList<>();
    }

    /**
     * Starts empty so the field is not null before init replaces it with the stored state.
     */
    private SQLQueries defaultQueries = new SQLQueries();

    public void init(LocalLibrary library) {
        this.library = library;
        // On each selection change the two buttons are unbound first, because setDisable on a
        // still-bound property throws and each tab has its own result flags to bind to.
        codeTabPane.getSelectionModel()
                .selectedItemProperty()
                .addListener((observableValue, tab, t1) -> {
                    exportButton.disableProperty().unbind();
                    createViewButton.disableProperty().unbind();
                    // For example, selecting a tab whose last query returned rows enables export,
                    // while closing the last tab leaves no selection, so both buttons end up
                    // disabled.
                    getCurrentTabController().ifPresentOrElse(tabController -> {
                        exportButton.disableProperty().bind(tabController.isHaveResult().not());
                    }, () -> {
                        exportButton.setDisable(true);
                    });
                    getCurrentTabController().ifPresentOrElse(tabController -> {
                        createViewButton.disableProperty().bind(tabController.isHaveEntriesResult().not());
                    }, () -> {
                        createViewButton.setDisable(true);
                    });
                });
        codeTabPane.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);

        // The option may be missing or blank; StringUtils.isEmpty treats null and "" alike and
        // yields an empty SQLQueries.
        String defaultQueriesJson = Database.DB.libraryOptionsString(library.getUuid()).get("sql_queries");
        defaultQueries = StringUtils.isEmpty(defaultQueriesJson) ? new SQLQueries() :
                ModelUtils.gson.fromJson(defaultQueriesJson, SQLQueries.class);
        // With no stored tabs one default query over the library table is opened, so the pane
        // never starts empty.
        if (defaultQueries.tabs.isEmpty())
            addDefaultCodeTab(library);
        else
            defaultQueries.tabs.forEach(q -> addCodeTab(q.title, q.sql));

        // Save and run both need a selected tab; getCurrentTabController would otherwise return
        // empty.
        saveButton.disableProperty().bind(codeTabPane.getSelectionModel().selectedItemProperty().isNull());
        runButton.disableProperty().bind(codeTabPane.getSelectionModel().selectedItemProperty().isNull());
        // The menu is hidden and taken out of layout while it has no items, which happens exactly
        // when no queries are saved.
        savedQueriesMenu.visibleProperty().bind(Bindings.isNotEmpty(savedQueriesMenu.getItems()));
        savedQueriesMenu.managedProperty().bind(savedQueriesMenu.visibleProperty());
        buildSavedQueriesMenu();
    }

    /**
     * Clears and refills the menu: one item per saved query, each click opening a new tab even if
     * that query is already open, then a separator and an edit entry only when the list is
     * non-empty.
     */
    private void buildSavedQueriesMenu() {
        savedQueriesMenu.getItems().clear();
        defaultQueries.saved.forEach(q -> {
            MenuItem item = new MenuItem(q.title);
            item.setOnAction(event -> {
                Tab tab = addCodeTab(q.title, q.sql);
                codeTabPane.getSelectionModel().select(tab);
            });
            savedQueriesMenu.getItems().add(item);
        });
        if (!defaultQueries.saved.isEmpty()) {
            MenuItem separator = new SeparatorMenuItem();
            savedQueriesMenu.getItems().add(separator);
            MenuItem editQueries = new MenuItem(CommonStrings.getString("queries.edit"));
            editQueries.setOnAction(event -> {
                SortItemsDialog<SQLQueryItem> dlg = new SortItemsDialog<>(defaultQueries.saved);
                dlg.initOwner(codeTabPane.getScene().getWindow());
                dlg.showAndWait().ifPresent(list -> {
                    // Copying into a new ArrayList keeps saved mutable for later adds in
                    // onSaveButton, whatever list the dialog returns; the menu is then rebuilt in
                    // the new order.
                    defaultQueries.saved = new ArrayList<>(list);
                    buildSavedQueriesMenu();
                });
            });
            savedQueriesMenu.getItems().add(editQueries);
        }
    }

    /**
     * Tabs are stored in their current display order, so drag reordering is kept; the cast holds
     * because addCodeTab puts a tab controller in every tab's user data. The saved list is written
     * unchanged alongside.
     */
    public void onClose() {
        defaultQueries.tabs.clear();
        codeTabPane.getTabs().forEach(t -> defaultQueries.tabs.add(new SQLQueryItem(t.getText(), ((SQLExplorerTabController)t.getUserData()).getCode())));

        Database.DB.libraryOptionsString(library.getUuid()).put("sql_queries", ModelUtils.gson.toJson(defaultQueries));
        Database.DB.commit();
    }

    /**
     * Forwards to the selected tab; with no selection nothing is inserted.
     */
    private void insertField(FieldTemplate t) {
        getCurrentTabController().ifPresent(sqlExplorerTabController -> sqlExplorerTabController.insertField(t));
    }

    private void addDefaultCodeTab(LocalLibrary library) {
        // The library title is wrapped in double quotes so a title with spaces still reads as one
        // SQL identifier.
        addCodeTab("Query 1", "SELECT * FROM \"" + library.getTitle() + "\"");
    }

    /**
     * Loads a fresh view and controller from FXML and keeps the controller as user data, the link
     * that getCurrentTabController and onClose depend on. The tab is appended but not selected;
     * callers select it when needed.
     */
    public Tab addCodeTab(String title, String sql) {
        FXMLLoaderHelper<SQLExplorerTabController> helper = new FXMLLoaderHelper<>("/views/sql_explorer_tab.fxml");
        helper.getController().init(library, sql);
        Tab tab = new Tab(title, helper.getLayout());
        tab.setUserData(helper.getController());
        codeTabPane.getTabs().add(tab);
        return tab;
    }

    /**
     * The dialog is prefilled with the tab title. A saved query with exactly the same title,
     * case-sensitive, gets its SQL overwritten; otherwise a new entry is added. The tab is then
     * renamed. Changes stay in memory until onClose, and cancelling changes nothing.
     */
    public void onSaveButton(ActionEvent actionEvent) {
        getCurrentTabController().ifPresent(tabController -> {
            TextInputDialog dialog = new TextInputDialog(codeTabPane.getSelectionModel().getSelectedItem().getText());
            MementoApp.app.initTheme(dialog);
            dialog.setGraphic(null);
            dialog.setHeaderText(CommonStrings.getString("query.save.dialog.header"));
            dialog.setTitle(CommonStrings.getString("query.save"));
            dialog.setContentText(CommonStrings.getString("field.usage.title"));
            dialog.showAndWait().ifPresent(title -> {
                defaultQueries.saved.stream()
                        .filter(i -> i.title.equals(title))
                        .findFirst()
                        .ifPresentOrElse(i -> {
                            i.sql = tabController.getCode();
                        }, () -> {
                            defaultQueries.saved.add(new SQLQueryItem(title, tabController.getCode()));
                        });

                codeTabPane.getSelectionModel().getSelectedItem().setText(title);
                buildSavedQueriesMenu();
            });
        });
    }

    public void onRunButton(ActionEvent actionEvent) {
        getCurrentTabController().ifPresent(t -> t.run());
    }

    /**
     * Empty when no tab is selected or its user data is not a tab controller.
     */
    private Optional<SQLExplorerTabController> getCurrentTabController() {
        Tab tab = codeTabPane.getSelectionModel().getSelectedItem();
        return tab != null && tab.getUserData() instanceof SQLExplorerTabController tabController ?
                Optional.of(tabController) : Optional.empty();
    }

    public void onNewButton(ActionEvent actionEvent) {
        // The number is the tab count plus one: with two tabs open the new one gets 3 in the
        // "query.title" pattern, so numbers can repeat after tabs are closed.
        var tab = addCodeTab(String.format(CommonStrings.getString("query.title"), codeTabPane.getTabs().size() + 1), "SELECT * FROM \"" + library.getTitle() + "\"");
        codeTabPane.getSelectionModel().select(tab);
    }

    public void onHelpButton(ActionEvent actionEvent) {
        MementoApp.openHelp("sql-explorer-2");
    }

    public void onExportButton(ActionEvent actionEvent) {
        getCurrentTabController().ifPresent(tabController -> {
            List<Entry> result = tabController.getResult();
            // An empty result shows an information alert instead of opening the export dialog.
            if (result.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setHeaderText(null);
                alert.setTitle(CommonStrings.getString("query.result.export"));
                alert.setContentText(CommonStrings.getString("query.result.export.empty"));
                alert.showAndWait();
            } else {
                CSVExportDialog.open(codeTabPane.getScene().getWindow(), library, result);
            }
        });
    }

    /**
     * The view keeps the editor's SQL and the numbers of its field columns. onClose runs before
     * the window closes so the open tabs are stored, and the show event is posted last. The cast
     * assumes the window is a Stage.
     */
    public void onCreateViewButton(ActionEvent actionEvent) {
        getCurrentTabController().ifPresent(tabController -> {
            TextInputDialog dialog = new TextInputDialog(codeTabPane.getSelectionModel().getSelectedItem().getText());
            MementoApp.app.initTheme(dialog);
            dialog.setGraphic(null);
            dialog.setHeaderText(CommonStrings.getString("custon_view.sql.dialog.header"));
            dialog.setTitle(CommonStrings.getString("custom_view.dialog.title"));
            dialog.setContentText(CommonStrings.getString("field.usage.title"));
            dialog.showAndWait().ifPresent(title -> {
                CustomView customView = new CustomView(library);
                customView.setTitle(title);
                customView.setSql(tabController.getCode());
                customView.setColumns(tabController.getFieldColumns().stream()
                        .map(FieldTemplate::getNumber)
                        .collect(Collectors.toList()));
                customView.persist();
                onClose();
                Stage stage = (Stage) codeTabPane.getScene().getWindow();
                stage.close();
                MementoApp.postEvent(new ShowLibraryCustomView(library.getUuid(), customView));
            });
        });
    }
}
