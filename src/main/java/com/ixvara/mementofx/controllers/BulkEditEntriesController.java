package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;

/**
 * Edits several entries through one form built on an empty entry: every field given a value in
 * the form is set on all the entries; fields left empty keep each entry's own value.
 */
public class BulkEditEntriesController extends EditEntryControllerBase {
    private final List<Entry> entries;
    private Entry form;

    public BulkEditEntriesController(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        this.form = entry;
        return super.init(library, entry);
    }

    @Override
    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return super.createEntryLayoutBuilder(library, entry, fieldBuilder).setBulkEdit(true);
    }

    /** Required fields may stay empty here: only the filled or checked fields are changed. */
    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return Bindings.createBooleanBinding(nextButton::isVisible, nextButton.visibleProperty());
    }

    @Override
    public void onClickSave(ActionEvent actionEvent) {
        for (EntryField f : form.getFields()) {
            final Node node = entryLayoutBuilder.getFieldNode(f);
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        }
        Map<String, BooleanProperty> included = entryLayoutBuilder.getBulkIncludeFields();
        apply(form, entries, f -> included.containsKey(f.getTemplate().getUuid()) && included.get(f.getTemplate().getUuid()).get());
        for (Entry e : entries) {
            e.persist();
            if (!library.isEncrypted()) {
                Search.GET.indexAsync(library.getUuid(), e);
            }
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(e, false)).now();
        }
        new PushEntriesService(library).start();
        close();
    }

    /**
     * Copies each field of the form that supports bulk editing into every entry when it is non-empty
     * or checked as included, so a checked empty field clears the value.
     */
    static void apply(Entry form, List<Entry> entries, Predicate<EntryField> included) {
        for (EntryField f : form.getFields()) {
            if ((f.isEmptyValue() && !included.test(f)) || !f.getTemplate().getController().isSupportBulkEdit()) {
                continue;
            }
            for (Entry e : entries) {
                FieldContent content = f.getContent().copy();
                EntryField target = e.getField(f.getTemplate().getUuid());
                if (target != null) {
                    target.replaceContent(content);
                } else {
                    e.putField(new EntryField(f.getTemplate(), content));
                }
            }
        }
    }
}
