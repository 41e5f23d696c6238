/*
 * Lists the entries of one library whose link field points at a given entry. init finds them with
 * findLinkingEntries and fills the titled pane and the list. It then computes that library's
 * aggregations over them into a label. Double-clicking a row opens that entry in the viewer.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;

/**
 * The entries of another library that link to the shown entry (view related_entries.fxml), with
 * that library's aggregations over them unless the page hides them. Double-click opens one.
 */
public class RelatedEntriesController {
    @FXML public TitledPane relatedPane;
    @FXML public ListView<Entry> entriesList;
    @FXML public Label aggregations;

    public void init(LocalLibrary library, Entry entry, FieldTemplate linkField, boolean multiple, EntryPages.EntryPage page) {
        List<Entry> related = findLinkingEntries(library, linkField, entry.getUUID());
        // The pane title carries the count, as the library title followed by the number in
        // parentheses.
        relatedPane.setText(library.getTitle() + " (" + related.size() + ")");
        entriesList.getItems().setAll(related);
        // The height fits one to ten rows at 26 pixels each plus 4: no entries gives 30, three
        // give 82, and fifteen are capped at 264 and scroll.
        entriesList.setPrefHeight(Math.min(10, Math.max(1, related.size())) * 26 + 4);
        entriesList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(Entry item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getTitle());
            }
        });
        entriesList.setOnMouseClicked(e -> {
            Entry selected = entriesList.getSelectionModel().getSelectedItem();
            // Only a double-click on an actual row opens it; a click on empty space has no
            // selected item.
            if (e.getClickCount() == 2 && selected != null) MementoApp.app.openViewEntry(library, selected);
        });
        // Aggregations are skipped when the page lists this library among those whose aggregations
        // it hides, and also when nothing links here.
        boolean hideAggr = page != null && page._hideAggrMasterLibraries.contains(library.getUuid());
        // Each aggregation of the library's fields is shown as the field title, a colon and the
        // value calculated over the related entries, with items joined by three spaces.
        String aggr = hideAggr || related.isEmpty() ? "" : new AggrBuilder(new ArrayList<>(ModelUtils.getFields(library.getUuid())))
                .getAggrItems().stream().map(i -> i.getTemplate().getTitle() + ": " + i.calc(related)).collect(Collectors.joining("   "));
        aggregations.setText(aggr);
        // An empty label is hidden and unmanaged, so it leaves no gap.
        aggregations.setVisible(!aggr.isEmpty());
        aggregations.setManaged(!aggr.isEmpty());
    }

    /** The stored entries of the library whose link field refers to the entry. */
    static List<Entry> findLinkingEntries(LocalLibrary library, FieldTemplate linkField, String entryUUID) {
        // linkField must use a link-to-entry controller; any other field makes this cast throw.
        LinkToEntryFieldController link = (LinkToEntryFieldController) linkField.getController();
        // Reads every stored entry of the library and keeps those whose link field is set and
        // whose linked UUIDs contain entryUUID. Titles are built only for the kept entries, so the
        // list can display them.
        return ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), ModelUtils.getFields(library.getUuid()),
                0, library.getUuid()).stream().filter(e -> {
                    EntryField f = e.getField(linkField.getUuid());
                    return f != null && !f.isEmptyValue() && link.getSlaveEntryUUIDs(f) != null && link.getSlaveEntryUUIDs(f).contains(entryUUID);
                }).peek(Entry::buildTitle).collect(Collectors.toList());
    }
}
