/*
 * Bulk-edits a list of entries through the single-entry editor, built on an empty form entry.
 * Saving first writes every field editor back into the form and refuses while a ticked required
 * field is empty. It then copies each ticked field that supports bulk editing into every entry.
 * Each entry is then persisted, indexed unless the library is encrypted, and announced by an
 * event, and one entries push starts for all of them.
 */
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
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;

/**
 * Edits several entries through one form built on an empty entry: every field ticked in the form
 * is set on all the entries; unticked fields keep each entry's own value.
 */
public class BulkEditEntriesController extends EditEntryControllerBase {
    private final List<Entry> entries;
    private Entry form;

    public BulkEditEntriesController(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        // Kept because the editors write into the form, not into the edited entries, and apply
        // reads from it.
        this.form = entry;
        return super.init(library, entry);
    }

    @Override
    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return super.createEntryLayoutBuilder(library, entry, fieldBuilder).setBulkEdit(true);
    }

    /** Required fields may stay empty here while unticked: only the ticked fields are changed. */
    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // Enabled whenever nextButton is hidden, whatever the field values.
        return Bindings.createBooleanBinding(nextButton::isVisible, nextButton.visibleProperty());
    }

    @Override
    public void onClickSave(ActionEvent actionEvent) {
        // On refusal the dialog stays open with a toast and no entry is touched.
        if (!applyForm()) {
            return;
        }
        for (Entry e : entries) {
            e.persist();
            if (!library.isEncrypted()) {
                Search.GET.indexAsync(library.getUuid(), e);
            }
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(e, false)).now();
        }
        // One push is started after the loop, not one per entry.
        new PushEntriesService(library).start();
        close();
    }

    /**
     * Writes the form's editors back and copies the ticked fields into the entries. Gives false and
     * changes nothing while a ticked required field is empty, as the single-entry form refuses it.
     */
    boolean applyForm() {
        for (EntryField f : form.getFields()) {
            final Node node = entryLayoutBuilder.getFieldNode(f);
            // Fields without an editor node keep whatever the form already holds.
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        }
        Map<String, BooleanProperty> included = entryLayoutBuilder.getBulkIncludeFields();
        // The containsKey check keeps a field with no tick box from failing on a null property;
        // such a field counts as unticked.
        Predicate<EntryField> ticked = f -> included.containsKey(f.getTemplate().getUuid()) && included.get(f.getTemplate().getUuid()).get();
        // E.g. a ticked required field Title left empty yields a toast listing Title, and the
        // method returns false before apply.
        List<String> emptyRequired = form.getFields().stream().filter(ticked)
                .filter(f -> f.getTemplate().isRequired() && f.isEmptyValue()).map(f -> f.getTemplate().getTitle()).toList();
        if (!emptyRequired.isEmpty()) {
            new Toast(entryContainerRoot).enqueue(new ToastMessageBuilder().setMessage(
                    String.format(CommonStrings.getString("validation.required.fields"), String.join(", ", emptyRequired))).build());
            return false;
        }
        apply(form, entries, ticked);
        return true;
    }

    /**
     * Copies each ticked field of the form that supports bulk editing into every entry, so a ticked
     * empty field clears the value.
     */
    static void apply(Entry form, List<Entry> entries, Predicate<EntryField> included) {
        for (EntryField f : form.getFields()) {
            if (!included.test(f) || !f.getTemplate().getController().isSupportBulkEdit()) {
                continue;
            }
            for (Entry e : entries) {
                // A fresh copy per entry, so entries never share one content object; e.g. two
                // ticked fields over three entries make six copies.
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
