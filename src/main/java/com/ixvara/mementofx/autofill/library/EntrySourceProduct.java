/*
 * Wraps a library entry as an autofill product: the suggestion shows the entry's title, hint and
 * thumbnail, and appendFields adds its field values later.
 */
package com.ixvara.mementofx.autofill.library;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.Set;

/**
 * An entry of another library offered as an autofill product. Its field values, keyed by field
 * UUID, are added once it is chosen.
 */
public class EntrySourceProduct extends SourceProduct {
    private final Entry entry;

    /**
     * Private, so instances come only through create.
     */
    private EntrySourceProduct(Entry entry) {
        // The product id is the entry UUID, and the title, hint and thumbnail URI make the
        // suggestion.
        super(entry.getUUID(), entry.getTitle(), entry.getHint(), entry.getThumbURI());
        this.entry = entry;
    }

    public static EntrySourceProduct create(Entry entry) {
        return new EntrySourceProduct(entry);
    }

    /**
     * Adds every field holding a value: as display text for the given field UUIDs (their target is
     * a text field), else in the form other fields import.
     */
    public void appendFields(Set<String> asStringTemplates) {
        for (EntryField f : entry.getFields()) {
            // Fields that cannot hold a value, and empty fields, add nothing.
            if (!f.getController().isCanHaveValue() || f.isEmptyValue()) {
                continue;
            }
            String uuid = f.getTemplate().getUuid();
            // Values are keyed by the source field's template UUID; other fields get the inner
            // exporter's text, formatted with a null second argument.
            addValue(uuid, asStringTemplates.contains(uuid) ? f.getStringValue()
                    : f.getController().getInnerExporter().format(f, null));
        }
    }
}
