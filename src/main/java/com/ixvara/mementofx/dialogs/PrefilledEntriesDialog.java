/*
 * Lists a library's prefilled templates from the database and lets the user add, edit, rename and
 * delete them, committing after every change. The list and the store are kept in step by hand:
 * each change updates the map from store() first, commits, then edits the list items. New and
 * edited values are entered in a LinkAttributesDialog on an empty entry built from the library's
 * fields, and the template built from that entry replaces the old one.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The prefilled templates of a library's new entries: add, edit the values of, rename and delete
 * them. Each change is stored at once.
 */
public class PrefilledEntriesDialog extends Dialog<Void> {
    /**
     * Its uuid keys the template store and supplies the fields of the entry form.
     */
    private final LocalLibrary library;
    private final ListView<PrefillEntry> list = new ListView<>();

    public PrefilledEntriesDialog(LocalLibrary library) {
        this.library = library;
        setTitle(CommonStrings.getString("prefilled") + " - " + library.getTitle());
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        // The first items are the stored templates in their natural order; save() sorts the same
        // way after each change.
        list.getItems().setAll(store().values().stream().sorted().toList());
        list.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(PrefillEntry item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty or null cell must reset its text.
                setText(empty || item == null ? null : item.getName());
            }
        });
        list.setPrefSize(350, 300);
        Button add = new Button(CommonStrings.getString("add"));
        Button edit = new Button(CommonStrings.getString("edit"));
        Button rename = new Button(CommonStrings.getString("rename"));
        Button delete = new Button(CommonStrings.getString("delete"));
        var selected = list.getSelectionModel().selectedItemProperty();
        // Edit, rename and delete act on the selected template, so they stay disabled while
        // nothing is selected.
        edit.disableProperty().bind(selected.isNull());
        rename.disableProperty().bind(selected.isNull());
        delete.disableProperty().bind(selected.isNull());
        // The suggested name counts the existing templates: with two in the list it is the
        // "prefilled" text followed by 3. A cancelled or blank name adds nothing.
        add.setOnAction(e -> askName(CommonStrings.getString("prefilled") + " " + (list.getItems().size() + 1))
                .ifPresent(name -> editValues(name, null)));
        edit.setOnAction(e -> editValues(selected.get().getName(), selected.get()));
        // Renaming passes the same template as old and new, so save() removes it and re-adds it
        // under its unchanged uuid.
        rename.setOnAction(e -> askName(selected.get().getName()).ifPresent(name -> {
            PrefillEntry p = selected.get();
            p.setName(name);
            save(p, p);
        }));
        delete.setOnAction(e -> {
            // The store is changed and committed before the list item goes, because removing the
            // item changes the selection that selected.get() reads.
            store().remove(selected.get().getUuid());
            Database.DB.commit();
            list.getItems().remove(selected.get());
        });
        getDialogPane().setContent(new VBox(8, list, new HBox(6, add, edit, rename, delete)));
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }

    /**
     * Fetched on every use rather than kept; templates are keyed by their uuid.
     */
    private Map<String, PrefillEntry> store() {
        return Database.DB.prefilled(library.getUuid());
    }

    private Optional<String> askName(String name) {
        TextInputDialog dialog = new TextInputDialog(name);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("name"));
        // The name is trimmed, and Cancel or an all-blank name gives an empty result.
        return dialog.showAndWait().map(String::trim).filter(s -> !s.isEmpty());
    }

    /** Edits the values of a template (a new one when old is null) in an entry form. */
    private void editValues(String name, PrefillEntry old) {
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        // Copies the old template's values into the fresh entry so the form starts from them.
        if (old != null) old.fill(entry);
        LinkAttributesDialog form = new LinkAttributesDialog(library, entry.getFields());
        form.setTitle(name);
        // Any result from the form saves a new template built from the entry, replacing old when
        // there is one.
        form.showAndWait().ifPresent(fields -> save(old, new PrefillEntry(name, entry)));
    }

    private void save(PrefillEntry old, PrefillEntry p) {
        if (old != null) {
            // The old template leaves both the store and the list before the new one is added, so
            // an edit never leaves two copies.
            store().remove(old.getUuid());
            list.getItems().remove(old);
        }
        store().put(p.getUuid(), p);
        Database.DB.commit();
        list.getItems().add(p);
        // Sorting in natural order keeps the list in its first order; the saved template is then
        // selected.
        list.getItems().sort(null);
        list.getSelectionModel().select(p);
    }
}
