/*
 * Lets the user pick entries from a list filtered by a caller predicate and by title search. The
 * visible list is a FilteredList over a source list: setLibrary replaces the source content, and
 * applyFilter replaces the predicate when the search text or the selection filter changes. The
 * library box stays hidden unless setLibraries is called, after which choosing a library reloads
 * the list. The shown library is reloaded when the event bus reports a change to one of its
 * entries.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks entries of one library, or of any library chosen in the combo box (view
 * select_entry_list.fxml). The selection is empty until OK.
 */
public class SelectEntryController {
    @FXML public ComboBox<LocalLibrary> librariesBox;
    @FXML public TextField searchField;
    @FXML public ListView<Entry> entriesList;

    /**
     * setLibrary reaches the source list through getSource and replaces its content; the filtered
     * view follows it.
     */
    private final FilteredList<Entry> entries = new FilteredList<>(FXCollections.observableArrayList());
    private Predicate<Entry> selectionFilter = e -> true;
    private LocalLibrary library;
    /**
     * Stays empty unless OK is pressed, so cancelling or closing the window yields an empty list.
     */
    private List<Entry> selectedEntries = new ArrayList<>();

    @FXML
    public void initialize() {
        entriesList.setItems(entries);
        entriesList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(Entry item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getTitle());
            }
        });
        searchField.textProperty().addListener((o, ov, nv) -> applyFilter());
        entriesList.setOnMouseClicked(e -> {
            // Double-click confirms only when a row is selected.
            if (e.getClickCount() == 2 && entriesList.getSelectionModel().getSelectedItem() != null) onOk(null);
        });
        librariesBox.setVisible(false);
        librariesBox.setManaged(false);
        librariesBox.valueProperty().addListener((o, ov, nv) -> {
            if (nv != null) setLibrary(nv);
        });
        // Registers onChangeEntryEvent with the application's event bus.
        MementoApp.app.getEventBus().subscribe(this);
    }

    public void setLibraries(List<LocalLibrary> libraries, String libUUID) {
        librariesBox.setVisible(true);
        librariesBox.setManaged(true);
        librariesBox.getItems().setAll(libraries);
        librariesBox.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(LocalLibrary item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getTitle());
            }
        });
        // The button cell comes from the same factory, so the chosen library also shows its title.
        librariesBox.setButtonCell(librariesBox.getCellFactory().call(null));
        // Preselects the library whose UUID is libUUID, otherwise the first one. Setting the value
        // fires the listener above, which loads its entries. An empty list selects nothing.
        libraries.stream().filter(l -> l.getUuid().equals(libUUID)).findFirst()
                .or(() -> libraries.stream().findFirst()).ifPresent(librariesBox::setValue);
    }

    public void setLibrary(LocalLibrary library) {
        this.library = library;
        List<Entry> list = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(),
                ModelUtils.getFields(library.getUuid()), 0, library.getUuid());
        list.forEach(Entry::buildTitle);
        // Sorted by title ignoring case; a null title sorts as an empty string.
        list.sort(Comparator.comparing(e -> StringUtils.defaultString(e.getTitle()), String.CASE_INSENSITIVE_ORDER));
        ((ObservableList<Entry>) entries.getSource()).setAll(list);
    }

    public void setSelectionFilter(Predicate<Entry> selectionFilter) {
        // A null filter means every entry is accepted.
        this.selectionFilter = selectionFilter != null ? selectionFilter : e -> true;
        applyFilter();
    }

    public void setSelectionMode(boolean multiple) {
        entriesList.getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    }

    private void applyFilter() {
        String text = searchField.getText();
        // An entry shows when it passes the selection filter and, if there is search text, its
        // title contains that text ignoring case; for example "ord" matches "Order 12".
        entries.setPredicate(e -> selectionFilter.test(e)
                && (StringUtils.isEmpty(text) || StringUtils.containsIgnoreCase(e.getTitle(), text)));
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent event) {
        if (library != null && library.getUuid().equals(event.getEntry().getLibUUID())) {
            // Reloads the whole library later on the FX application thread, because the list it
            // replaces is bound to the UI.
            Platform.runLater(() -> setLibrary(library));
        }
    }

    public void onOk(ActionEvent actionEvent) {
        // Copies the selection so the result no longer depends on the list view's selection model.
        selectedEntries = new ArrayList<>(entriesList.getSelectionModel().getSelectedItems());
        close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    private void close() {
        ((Stage) entriesList.getScene().getWindow()).close();
    }

    public List<Entry> getSelectedEntries() {
        return selectedEntries;
    }
}
