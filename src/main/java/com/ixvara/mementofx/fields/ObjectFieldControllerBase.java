/*
 * Maps a URI field's stored URIs to typed objects and back, and builds views, edit cards and a
 * table column from them. Reads go through getURIObject, which drops URIs that decode to no
 * object, and writes go through getObjectURI and saveURI. Edit cards carry their URI as user data
 * for a later save. The table column reads and commits whole object lists per entry through
 * getObjects and saveObjects, and values are not sortable.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

/**
 * A URI field whose URIs encode objects (contacts, places, users, embedded objects). Subclasses
 * convert between URI and object and draw one object.
 */
public abstract class ObjectFieldControllerBase<T> extends FieldControllerURIBase implements IIndexField, ICalcValue {

    /**
     * Null for a URI that encodes no object of this type.
     */
    protected abstract T getURIObject(URI uri);

    /**
     * saveObjects stores only the URIs this returns, so what it gives back is what later reads
     * decode.
     */
    protected abstract URI getObjectURI(T obj);

    protected abstract Node createObjectViewNode(EntryField field, T obj, Pane parent);

    /**
     * Edit cards show the same node as view cards unless this is overridden.
     */
    protected Node createObjectEditNode(EntryField field, T obj, Pane parent) {
        return createObjectViewNode(field, obj, parent);
    }

    protected abstract ObjectsTableCell<Entry, T> createTableCell(FieldTemplate field);

    public List<T> getObjects(EntryField field) {
        // URIs that decode to null are skipped: URIs a, b and c, where b decodes to null, give two
        // objects.
        return getListURI(field).stream().map(this::getURIObject).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The objects of an open editor, in their order.
     */
    public List<T> getEditedObjects(Pane editNode) {
        // Reads the URIs now shown in the editor's container, so unsaved edits are included;
        // undecodable URIs are skipped.
        return getCurrentEditUriStream(findChildContainer(editNode)).map(this::getURIObject).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    protected String getStringValue(URI uri) {
        T obj = getURIObject(uri);
        // Titled objects show their title and others their toString; an undecodable URI gives
        // null.
        return obj instanceof ITitledObject titled ? titled.getTitle() : obj != null ? obj.toString() : null;
    }

    public void saveObjects(EntryField field, List<T> objects) {
        // Replaces the stored URIs with one URI per object, in list order.
        saveURI(field, objects.stream().map(this::getObjectURI));
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        T obj = getURIObject(uri);
        // Undecodable URIs get no view node.
        return obj != null ? createObjectViewNode(field, obj, parent) : null;
    }

    /**
     * The node carries its URI as user data (read back on save) and a context menu to delete it.
     */
    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        T obj = getURIObject(uri);
        if (obj == null) {
            return null;
        }
        Node node = createObjectEditNode(field, obj, parent);
        node.setUserData(uri);
        // The delete menu is attached through the parent pane.
        addContextMenu(parent, node);
        return node;
    }

    protected Callback<TableColumn.CellDataFeatures<Entry, List<T>>, ObservableValue<List<T>>> createTableCellValueFactory(FieldTemplate field) {
        // Each row's value is a fresh list, read from that entry's field with this template's
        // UUID.
        return param -> new SimpleObjectProperty<>(getObjects(param.getValue().getField(field.getUuid())));
    }

    protected BiConsumer<List<T>, EntryField> createTableColumnSaver() {
        // The table hands over the list first, so the arguments are swapped into saveObjects
        // order.
        return (objects, inst) -> saveObjects(inst, objects);
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<List<T>> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(createTableCellValueFactory(field));
        column.setCellFactory(param -> createTableCell(field));
        // Committed edits reach createTableColumnSaver through the library edit handler.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, createTableColumnSaver()));
        return column;
    }

    @Override
    public boolean isSorted() {
        // Paired with compare, which calls every pair equal.
        return false;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }
}
