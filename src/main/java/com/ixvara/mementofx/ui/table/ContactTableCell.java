/*
 * Lists a field's contacts by title through the base object cell, passing no creator and turning
 * adding off; each contact shows a user icon.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.ContactFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Cell listing a field's contacts by name; contacts are not added from the table.
 */
public class ContactTableCell<E extends Entry> extends ObjectsTableCell<E, ContactFieldController.ContactObject> {

    public ContactTableCell(IObjectOpener<E, ContactFieldController.ContactObject> opener) {
        super(TextUtils.creteStringConverter(ContactFieldController.ContactObject::getTitle), opener, null);
    }

    @Override
    protected boolean isSupportAddObject() {
        return false;
    }

    @Override
    protected javafx.scene.Node createObjectNodeGraphics(E row, ContactFieldController.ContactObject obj) {
        return new FontIcon("fth-user");
    }
}
