/*
 * Full-text search screen: each edit of the query field runs the search service, results fill a
 * list, and selecting a result renders it in the entry container. A check combo filters by
 * library, with index 0 standing for all libraries, and a guard flag stops its listener from
 * reacting to its own check edits. Entry change events from the event bus replace matching results
 * in place, using a UUID-to-position map built from the last result. The context menu and the main
 * edit menu get the same show-in-library and edit actions, enabled only for a single selection.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.CheckComboBox;

public class SearchController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {
    @FXML
    VBox toolbarContent;

    @FXML
    CheckComboBox<Object> librariesFilter;

    @FXML
    AnchorPane entryContainer;

    @FXML
    ListView<Entry> resultList;

    @FXML
    TextField queryField;

    private MainController mainController;

    private SearchService searchService;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Null until the first result arrives; maps each result entry's UUID to its position in the
     * list items.
     */
    private Map<String, Integer> entriesIndexMap;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        searchService = new SearchService();
        // Matches the initial state of the filter, where only the all-libraries item is checked.
        searchService.setFilterAll();
        searchService.setOnSucceeded(this::onSeachResult);

        queryField.textProperty().addListener((observable, oldValue, newValue) -> {
            searchService.search(newValue);
        });

        // Cells show the place icon, share one context menu, and are marked as favorites when
        // their UUID is in the library's favorites.
        resultList.setCellFactory(listView -> new EntriesListCell(
                                            new EntriesListCellView.VisibleOptions().setPlaceIcon(true),
                                            new ContextMenu(createEntryControlMenuItems()), entry ->
                                                Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID()),
                        null));
        // A null selection clears the entry view.
        resultList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            openViewEntry(newValue);
        });

        resultList.setOnMouseClicked(event -> {
           if (event.getClickCount() == 2 && getSelectedItem() != null) {
               editSelected();
           }
        });

        // Index 0 is the "all libraries" item, the libraries follow it
        librariesFilter.getItems().add(CommonStrings.getString("search.all_libraries"));
        librariesFilter.getItems().addAll(Database.DB.listEnabledLibraries());
        // Checked before the listener is added, so this initial check runs no filter change or
        // search.
        librariesFilter.getCheckModel().check(0);
        librariesFilter.getCheckModel().getCheckedIndices().addListener((ListChangeListener)this::librariesFilterChanged);
    }

    /**
     * Set while this class changes the checks itself, so the listener ignores the nested change
     * events those edits cause.
     */
    private boolean ignoreFilterChangeEvents = false;

    /**
     * Checking the all-libraries item clears every other check and removes the filter. Checking or
     * unchecking a library unchecks index 0 and filters by the libraries still checked, so
     * unchecking the last one leaves an empty set. Either way the current query is searched again.
     */
    private void librariesFilterChanged(ListChangeListener.Change change) {
        if (ignoreFilterChangeEvents) return;
        ignoreFilterChangeEvents = true;

        while (change.next()) {
            if (change.getAddedSubList().contains(0)) {
                librariesFilter.getCheckModel().clearChecks();
                librariesFilter.getCheckModel().check(0);
                searchService.setFilterAll();
            } else {
                librariesFilter.getCheckModel().clearCheck(0);
                searchService.setFilter(getSelectedFilterLibraries());
            }
        }

        searchService.search(queryField.getText());

        ignoreFilterChangeEvents = false;
    }

    /**
     * Only LocalLibrary items are kept, so the all-libraries string at index 0 never becomes part
     * of the filter.
     */
    private Set<String> getSelectedFilterLibraries() {
        return librariesFilter.getCheckModel().getCheckedItems().stream().filter(i -> i instanceof LocalLibrary)
                .map(l -> (LocalLibrary) l).map(LocalLibrary::getUuid).collect(Collectors.toSet());
    }

    /**
     * The guard keeps the listener from handling these check edits. If no enabled library has this
     * UUID nothing is checked, yet the filter is still set to it.
     */
    public void setFilterLibrary(String libUUID) {
        ignoreFilterChangeEvents = true;
        librariesFilter.getCheckModel().clearChecks();
        librariesFilter.getItems().stream().filter(i -> i instanceof LocalLibrary)
                .map(l -> (LocalLibrary)l).filter(l -> l.getUuid().equals(libUUID))
                .forEach(l -> librariesFilter.getCheckModel().check(l));

        searchService.setFilter(Collections.singleton(libUUID));
        ignoreFilterChangeEvents = false;
    }

    /**
     * Only sets the text; the search is run by the query field's text listener.
     */
    public void searchForce(String query) {
        queryField.setText(query);
    }

    /**
     * Opens the editor only when the access manager allows editing this entry. Callers must ensure
     * a selection exists: the double click checks it, and the menu items are disabled unless
     * exactly one item is selected.
     */
    private void editSelected() {
        final Entry entry = getSelectedItem();
        LocalLibrary library = Database.DB.libraries().get(entry.getLibUUID());
        LibraryAccessManager lam = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
        if (lam.canEdit().get()) MementoApp.app.openEditEntry(library, entry);
    }

    /**
     * Events that arrive before any result, or for entries not in the current result, are ignored.
     */
    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        if (entriesIndexMap == null) {
            return;
        }
        Integer index = entriesIndexMap.get(e.getEntry().getUUID());
        if (index != null) {
            resultList.getItems().set(index, e.getEntry());
        }
    }

    /**
     * A new layout builder is made per entry, and its callback shows the same entry again so the
     * builder can redraw it.
     */
    private void openViewEntry(Entry entry) {
        if (entry == null) {
            entryContainer.getChildren().clear();
        } else {
            entryLayoutBuilder = new EntryLayoutBuilder(Database.DB.libraries().get(entry.getLibUUID()),
                    new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(entry), "view_entry_layout_type");
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    private void onSeachResult(WorkerStateEvent workerStateEvent) {
        // A canceled run is restarted so the latest query gets searched
        if (searchService.isCanceled()) {
            searchService.reset();
            searchService.start();
        } else {
            // The index map is rebuilt from the same value so positions match the new list items.
            resultList.getItems().setAll(searchService.getValue());
            entriesIndexMap = ModelUtils.createIndexMap(searchService.getValue());
        }
    }

    /**
     * Builds new items on each call, so the context menu and the main edit menu get separate
     * instances; both actions are disabled unless exactly one result is selected.
     */
    private MenuItem[] createEntryControlMenuItems() {
        return new MenuItem[]{
                UIUtils.createMenuItem("entry.show_in_library", null, ent -> mainController.showEntry(getSelectedItem()),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null),
                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN),
                        ent -> editSelected(), Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null)
        };
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(createEntryControlMenuItems());
    }

    private Entry getSelectedItem() {
        return resultList.getSelectionModel().getSelectedItem();
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
}
