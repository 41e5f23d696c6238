/*
 * Shows a library's entries as a JavaFX tree grouped by the configured group fields. init stores
 * the entry list and library and rebuilds the tree on every change to that list; onLoadEntries
 * must come after init because it reads both, and it supplies the field templates that rebuild
 * resolves group field ids against, then rebuilds. rebuild works through buildLevel, one tree
 * level per group field: group splits that level's entries by key and groupTitle labels each
 * branch, and once the fields run out the entries become leaves. The tree's selection listener
 * keeps the single selected entry and the list of selected entries in step, and skips branch rows.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Entries grouped by the group fields, outermost first: a tree whose branches are the groups
 * ("title (count)") and whose leaves are the entries, drawn as in the list view.
 */
public class EntriesGroupView implements IEntriesView {

    /** A branch of the tree. */
    public record Group(FieldTemplate field, String key, String title, int count) {
        @Override
        public String toString() {
            // A tree cell shows a branch by this text; for example, title "Red" with 3 entries
            // reads "Red (3)".
            return title + " (" + count + ")";
        }
    }

    /**
     * Names the group fields by id, outermost first, and holds the per-field options handed to
     * group builders.
     */
    private final GroupOptions groupOptions;
    /**
     * The root holds no value and is hidden, so each top-level group, or each entry when no group
     * field resolves, is a top row.
     */
    final TreeView<Object> tree = new TreeView<>(new TreeItem<>());
    /**
     * Set only by the selection listener: the focused entry, or null when the focused row is a
     * group.
     */
    private final SimpleObjectProperty<Entry> selected = new SimpleObjectProperty<>();
    /**
     * Refilled by the selection listener with every selected entry, without group rows.
     */
    private final ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObservableList<Entry> entries;
    private LocalLibrary library;
    /**
     * Empty until onLoadEntries, so a rebuild before then finds no group fields and lists the
     * entries flat.
     */
    private Map<String, FieldTemplate> fields = Map.of();
    /**
     * Replaced on each onLoadEntries; a cell reads the current value whenever it updates.
     */
    private EntriesListCellView.VisibleOptions visibleOptions = new EntriesListCellView.VisibleOptions();
    /**
     * Null until onLoadEntries; until then no row is drawn as a favourite.
     */
    private ObservableSet<String> favorites;

    public EntriesGroupView(GroupOptions groupOptions) {
        this.groupOptions = groupOptions;
        tree.setShowRoot(false);
        // Stays hidden until the caller shows it through setVisible or visible().
        tree.setVisible(false);
        tree.setStyle("-fx-background-insets: 0;-fx-border-color: transparent;");
        tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tree.getSelectionModel().getSelectedItems().addListener((ListChangeListener<TreeItem<Object>>) c -> {
            // Group rows can be selected too; only Entry values are kept, duplicates are dropped,
            // and selection order is kept.
            selectedEntries.setAll(tree.getSelectionModel().getSelectedItems().stream().filter(Objects::nonNull)
                    .map(TreeItem::getValue).filter(v -> v instanceof Entry).map(v -> (Entry) v).distinct().collect(Collectors.toList()));
            TreeItem<Object> item = tree.getSelectionModel().getSelectedItem();
            // Selecting a group row clears the selected entry rather than keeping the previous
            // one.
            selected.set(item != null && item.getValue() instanceof Entry e ? e : null);
        });
        tree.setCellFactory(t -> new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for other rows, so text, graphic and style are cleared first;
                // otherwise a group's bold style or an entry's graphic would carry over to a
                // different row.
                setText(null);
                setGraphic(null);
                setStyle(null);
                if (!empty && item instanceof Entry e) {
                    // An entry is drawn as a favourite when its UUID is in favorites.
                    setGraphic(new EntriesListCellView(e, visibleOptions, favorites != null && favorites.contains(e.getUUID()), null).getRoot());
                } else if (!empty && item != null) {
                    setText(item.toString());
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.library = library;
        // Any change, even to one entry, rebuilds the whole tree from new items instead of
        // patching it.
        entries.addListener((ListChangeListener<Entry>) c -> rebuild());
        tree.setOnMouseClicked(event -> {
            // The editor opens only for an entry, and only if the access manager allows editing at
            // the moment of the click.
            if (event.getClickCount() == 2 && selected.get() != null && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, selected.get());
            }
        });
        return tree;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields,
                              ObservableList<EntryCommentModel3> comments, CustomView customView) {
        this.fields = fields;
        this.favorites = favorites;
        // The first entry decides whether thumbnails, second thumbnails and colour are shown on
        // every row; an empty list shows none of them.
        Entry first = entries.isEmpty() ? null : entries.get(0);
        // The line limits for names and descriptions come from the entry page settings stored as
        // JSON in the library options.
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        visibleOptions = new EntriesListCellView.VisibleOptions()
                .setThumb(first != null && first.isHaveThumb())
                .setSecondThumb(first != null && first.isHaveSecondThumb())
                .setColor(first != null && first.isHaveColor())
                .setMaxNameLines(pages.getNameMaxLines())
                .setMaxDescLines(pages.getDescMaxLines());
        tree.setContextMenu(contextMenu);
        rebuild();
    }

    private void rebuild() {
        // Group field ids with no template in fields are dropped, so an unknown id removes that
        // level instead of failing.
        List<FieldTemplate> groupFields = groupOptions.getFields().stream().map(fields::get).filter(Objects::nonNull).collect(Collectors.toList());
        tree.getRoot().getChildren().setAll(buildLevel(groupFields, 0, entries));
    }

    private List<TreeItem<Object>> buildLevel(List<FieldTemplate> groupFields, int level, Collection<Entry> levelEntries) {
        // Past the last group field, the entries become leaves in their given order; with fields A
        // and B, level 0 splits by A, level 1 splits each A group by B, and level 2 makes leaves.
        if (level >= groupFields.size()) {
            return levelEntries.stream().map(e -> new TreeItem<Object>(e)).collect(Collectors.toList());
        }
        FieldTemplate field = groupFields.get(level);
        List<TreeItem<Object>> items = new ArrayList<>();
        // Branches appear in the iteration order of the map that group returns.
        group(field, levelEntries).forEach((key, groupEntries) -> {
            // The count covers every entry under this key, across all deeper levels.
            TreeItem<Object> item = new TreeItem<>(new Group(field, key, groupTitle(field, key), groupEntries.size()));
            item.getChildren().setAll(buildLevel(groupFields, level + 1, groupEntries));
            // Every branch starts expanded, so all levels are visible after each rebuild.
            item.setExpanded(true);
            items.add(item);
        });
        return items;
    }

    /** Group key to entries, in key order; entries without a value come last under "". */
    Map<String, List<Entry>> group(FieldTemplate field, Collection<Entry> groupEntries) {
        // A field whose controller has a group builder is grouped entirely by it, using that
        // field's options; the order of groups is then the builder's.
        IFieldGroupBuilder builder = field.getController().getGroupBuilder();
        if (builder != null) {
            return builder.group(field, groupOptions.getFieldsGroupOptions(field), groupEntries);
        }
        // Keys are sorted in natural String order, which is case-sensitive, so "B" comes before
        // "a".
        TreeMap<String, List<Entry>> groups = new TreeMap<>();
        List<Entry> empty = new ArrayList<>();
        for (Entry e : groupEntries) {
            EntryField f = e.getField(field.getUuid());
            // A missing field and an empty value both go to the empty group.
            if (f == null || f.isEmptyValue()) {
                empty.add(e);
            } else {
                groups.computeIfAbsent(f.getStringValue(), k -> new ArrayList<>()).add(e);
            }
        }
        // Copying into a LinkedHashMap keeps the sorted order and lets "" be added after all other
        // keys; inside the TreeMap it would sort first.
        Map<String, List<Entry>> result = new LinkedHashMap<>(groups);
        if (!empty.isEmpty()) {
            result.put("", empty);
        }
        return result;
    }

    private String groupTitle(FieldTemplate field, String key) {
        // The key "" marks the group of entries without a value, titled as field title, colon,
        // then the localized empty label.
        if (key.isEmpty()) {
            return field.getTitle() + ": " + CommonStrings.getString("group.empty");
        }
        IFieldGroupBuilder builder = field.getController().getGroupBuilder();
        return builder != null ? builder.getGroupTitle(field, key, groupOptions.getFieldsGroupOptions(field)) : key;
    }

    @Override
    public void refresh() {
        // Redraws the visible cells without rebuilding the tree.
        tree.refresh();
    }

    @Override
    public void refresh(Entry entry) {
        // Redraws every visible cell, the same as refresh().
        tree.refresh();
    }

    @Override
    public void select(int index, String entryUUID) {
        // The row is found by entry UUID through the whole tree.
        findItem(tree.getRoot(), entryUUID).ifPresent(item -> {
            tree.getSelectionModel().select(item);
            // Scrolls to one row above the entry so its group header usually stays in view;
            // Math.max keeps row 0 from becoming -1.
            tree.scrollTo(Math.max(0, tree.getRow(item) - 1));
        });
    }

    private java.util.Optional<TreeItem<Object>> findItem(TreeItem<Object> parent, String entryUUID) {
        // Depth-first search in display order that returns the first row holding the UUID,
        // checking each child before its subtree.
        for (TreeItem<Object> child : parent.getChildren()) {
            if (child.getValue() instanceof Entry e && e.getUUID().equals(entryUUID)) {
                return java.util.Optional.of(child);
            }
            var found = findItem(child, entryUUID);
            if (found.isPresent()) {
                return found;
            }
        }
        return java.util.Optional.empty();
    }

    @Override
    public void selectAll() {
        // Group rows are selected too; the selection listener keeps only entries in
        // selectedEntries.
        tree.getSelectionModel().selectAll();
    }

    @Override
    public void clearSelection() {
        tree.getSelectionModel().clearSelection();
    }

    @Override
    public BooleanProperty visible() {
        return tree.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selected;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void setVisible(boolean visible) {
        tree.setVisible(visible);
    }
}
