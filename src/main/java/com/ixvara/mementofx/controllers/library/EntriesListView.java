/*
 * Wraps a multi-select JavaFX ListView as one implementation of the entries view interface. init
 * binds the shared observable entry list and wires double-click editing. onLoadEntries must follow
 * init, because it reads the stored library and installs a cell factory that builds each cell's
 * display options. The remaining methods pass selection, focus, visibility and refresh requests
 * straight to the list and its selection model.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

public class EntriesListView implements IEntriesView {
    ListView<Entry> entriesList;
    LocalLibrary library;
    private LibraryAccessManager accessManager;

    public EntriesListView() {
        entriesList = new ListView<>();
        entriesList.setStyle("-fx-background-insets: 0;-fx-border-color: transparent;");
        // Starts hidden; the caller shows it through setVisible or the property from visible().
        entriesList.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entriesObv, LocalLibrary library, LibraryAccessManager accessManager) {
        this.library = library;
        this.accessManager = accessManager;
        entriesList.setItems(entriesObv);
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        entriesList.setOnMouseClicked(event -> {
            // Opens the editor only on a double click, with an entry selected, while the access
            // manager allows editing; single clicks just change the selection.
            if (event.getClickCount() == 2 && getSelectedEntry().get() != null && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });
        return entriesList;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites,
                              Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments, CustomView customView) {
        // Name and description line limits come from the library's stored options JSON, parsed
        // once per load and shared by every cell the factory creates.
        final var entryPages = EntryPages.fromJson(this.library.getOptions().mEntryPages);
        // The option getters run inside the factory, so each new cell reflects the list's first
        // entry at the time the cell is created. Dragging needs manual sort order (from the custom
        // view if one is given, else the library) and permission to edit any entry.
        entriesList.setCellFactory(listView -> {
            return new EntriesListCell(
                    new EntriesListCellView.VisibleOptions()
                            .setThumb(isHaveListThumb())
                            .setSecondThumb(isHaveListSecondThumb())
                            .setColor(isHaveListColor())
                            .setEditableFields(getEditableFields())
                            .setDraggable((customView == null ? library.getSortOptions() : customView.getSortOptions()).isSortManually() && accessManager.canEditAny().get())
                            .setMaxNameLines(entryPages.getNameMaxLines())
                            .setMaxDescLines(entryPages.getDescMaxLines()),
                    contextMenu, (entry) -> favorites.contains(entry.getUUID()), entry -> {
                return ModelUtils.countEntryComments(entry, comments);
            }).setMoveListener((entry, from, to) -> {
                // A drag is posted as an event instead of reordering the items here.
                MementoApp.postEvent(new ChangeEntryOrderEvent(entry, from, to));
            });
        });
    }

    private List<Integer> getEditableFields() {
        // The first entry stands for the whole list, so all rows share its editable field numbers;
        // an empty list gives none.
        return entriesList.getItems().size() > 0 ? entriesList.getItems().get(0).getFieldListEditableNumbers() : Collections.emptyList();
    }

    private boolean isHaveListThumb() {
        return !entriesList.getItems().isEmpty() && entriesList.getItems().get(0).isHaveThumb();
    }

    private boolean isHaveListSecondThumb() {
        return !entriesList.getItems().isEmpty() && entriesList.getItems().get(0).isHaveSecondThumb();
    }

    private boolean isHaveListColor() {
        return entriesList.getItems().size() > 0 && entriesList.getItems().get(0).isHaveColor();
    }

    @Override
    public void refresh() {
        UIUtils.forceListRefreshOn(entriesList);
    }

    @Override
    public void refresh(Entry entry) {
        // indexOf relies on Entry.equals. Putting the entry back at its own index fires a replace
        // change so that row redraws; an entry not in the list is ignored.
        int index = entriesList.getItems().indexOf(entry);
        if(index >= 0) {
            entriesList.getItems().set(index, entry);
        }
    }

    @Override
    public void select(int index, String entryUUID) {
        entriesList.getSelectionModel().select(index);
        entriesList.getFocusModel().focus(index);
        // Scrolls to the row above the selected one so it does not sit at the very top edge;
        // indexes 0 and 1 both scroll to row 0.
        entriesList.scrollTo(Math.max(0, index - 1));

    }

    @Override
    public void clearSelection() {
        entriesList.getSelectionModel().clearSelection();
    }

    @Override
    public void selectAll() {
        entriesList.getSelectionModel().selectAll();
    }

    @Override
    public BooleanProperty visible() {
        return entriesList.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        // Returns the selection model's live property, so listeners see later selection changes.
        return entriesList.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return entriesList.getSelectionModel().getSelectedItems();
    }

    @Override
    public void setVisible(boolean visible) {
        entriesList.setVisible(visible);
    }
}
