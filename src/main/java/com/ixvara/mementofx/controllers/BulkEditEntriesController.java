package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.List;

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

    @Override
    public void onClickSave(ActionEvent actionEvent) {
        for (EntryField f : form.getFields()) {
            final Node node = entryLayoutBuilder.getFieldNode(f);
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        }
        apply(form, entries);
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

    /** Copies each non-empty field of the form that supports bulk editing into every entry. */
    static void apply(Entry form, List<Entry> entries) {
        for (EntryField f : form.getFields()) {
            if (f.isEmptyValue() || !f.getTemplate().getController().isSupportBulkEdit()) {
                continue;
            }
            for (Entry e : entries) {
                FieldContent content = ModelUtils.gson.fromJson(ModelUtils.gson.toJson(f.getContent()), FieldContent.class);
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
