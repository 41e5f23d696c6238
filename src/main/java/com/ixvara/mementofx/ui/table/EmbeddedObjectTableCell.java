/*
 * Extends the base object cell with an edit item in each object's menu, placed before the base
 * items. The editor is given this cell and the object. A replacement is written into a copy of the
 * cell's list, and the copy is committed as the cell's new value.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.control.MenuItem;

/**
 * Cell listing a field's embedded objects by name. Besides delete, an object's menu offers edit,
 * which puts the editor's result in its place (a null result changes nothing).
 */
public class EmbeddedObjectTableCell<E extends Entry> extends ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject> {
    /**
     * Called with this cell and the chosen object; returns the replacement, or null to leave
     * things as they are.
     */
    private final BiFunction<ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>, EmbeddedObjectFieldController.EmbeddedObject,
            EmbeddedObjectFieldController.EmbeddedObject> objectEditor;

    public EmbeddedObjectTableCell(IObjectOpener<E, EmbeddedObjectFieldController.EmbeddedObject> opener,
                                   Function<ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>, List<EmbeddedObjectFieldController.EmbeddedObject>> objectCreator,
                                   BiFunction<ObjectsTableCell<E, EmbeddedObjectFieldController.EmbeddedObject>, EmbeddedObjectFieldController.EmbeddedObject,
                                           EmbeddedObjectFieldController.EmbeddedObject> objectEditor) {
        super(TextUtils.creteStringConverter(EmbeddedObjectFieldController.EmbeddedObject::getTitle), opener, objectCreator);
        this.objectEditor = objectEditor;
    }

    @Override
    protected List<MenuItem> createContextMenuItems(EmbeddedObjectFieldController.EmbeddedObject obj) {
        List<MenuItem> items = new ArrayList<>();
        MenuItem edit = new MenuItem(CommonStrings.getString("edit"));
        edit.setOnAction(event -> {
            EmbeddedObjectFieldController.EmbeddedObject edited = objectEditor.apply(this, obj);
            if (edited != null) {
                // Works on a copy, so the cell's current list stays untouched until the commit.
                List<EmbeddedObjectFieldController.EmbeddedObject> newItems = new ArrayList<>(getItem());
                // Replaces the first element equal to obj, so the object keeps its position.
                newItems.set(newItems.indexOf(obj), edited);
                // Puts the table into edit mode on this cell first, because TableCell.commitEdit
                // does nothing unless the cell is editing.
                getTableView().edit(getIndex(), getTableColumn());
                commitEdit(newItems);
            }
        });
        items.add(edit);
        // The base menu items follow edit.
        items.addAll(super.createContextMenuItems(obj));
        return items;
    }
}
