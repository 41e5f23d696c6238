/*
 * Wraps the fields in a throw-away entry with a fresh id and lays them out on one default page,
 * using the entry layout builder in creation mode. The form is shown in a scroll pane. OK stays
 * disabled while the field builder reports invalid input. On OK each field's controller copies its
 * node's value back into the field, and the same collection is returned.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;

/**
 * Edits a set of fields (a link's attributes, an embedded object's properties) as a small entry
 * form. The fields are written only on OK, and the result is the same fields.
 */
public class LinkAttributesDialog extends Dialog<Collection<EntryField>> {

    public LinkAttributesDialog(LocalLibrary library, Collection<EntryField> fields) {
        setResizable(true);
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        // The entry serves only as the form's data; it gets a newly generated id and the library's
        // uuid.
        Entry form = Entry.create(MyUUIDGenerator.generate(), fields, library.getUuid());
        EntryPages pages = new EntryPages();
        // One page lists every field by number, in the collection's order.
        pages.addPage(EntryPages.createDefaultPage(fields.stream().map(EntryField::getNumber).collect(Collectors.toList())));
        EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        fieldBuilder.setCreation(true);
        EntryLayoutBuilder builder = new EntryLayoutBuilder(pages, library, fieldBuilder, "").setEnableAutoCalc(false);
        ScrollPane content = new ScrollPane(builder.build(form));
        content.setFitToWidth(true);
        content.setPrefSize(450, 350);
        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(fieldBuilder.validProperty().not());
        setResultConverter(b -> {
            if (b != ButtonType.OK) return null;
            fields.forEach(f -> {
                Node node = builder.getFieldNode(f);
                // Fields that have no node in the form are left unchanged.
                if (node != null) f.getTemplate().getController().saveCardEdit(node, f);
            });
            return fields;
        });
    }
}
