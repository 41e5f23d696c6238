/*
 * Builds table handlers that route cell edits to entries, and a helper that locks column order.
 * Both edit paths find the row's field by the template UUID, skip rows that lack that field, and
 * pass editField a callback that refreshes the table so the cells redraw.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.function.BiConsumer;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Edits made in entry table cells are saved through Entry.editField, so the field's triggers run
 * and a rejected change is rolled back.
 */
public class TableUtils {

    public static <T> EventHandler<TableColumn.CellEditEvent<Entry, T>> createOnEditHandler(LocalLibrary library, FieldTemplate field, BiConsumer<T, EntryField> saver) {
        return event -> {
            Entry entry = event.getRowValue();
            // A null row, or a row lacking this field, is ignored, so the new value is not saved.
            EntryField entryField = entry != null ? entry.getField(field.getUuid()) : null;
            if (entryField != null) {
                entry.editField(library, entryField, event.getNewValue(), saver, () -> event.getTableView().refresh());
            }
        };
    }

    /**
     * For cells that edit their value property directly: each change of the row's property is
     * saved to the row's entry.
     */
    public static <T> ChangeListener<T> createOnChangeListener(LocalLibrary library, TableColumn.CellDataFeatures<Entry, ?> param, FieldTemplate field, BiConsumer<T, EntryField> saver) {
        return (observable, oldValue, newValue) -> {
            // param holds a single row's cell data, so each listener saves only to that row's
            // entry.
            Entry entry = param.getValue();
            EntryField entryField = entry.getField(field.getUuid());
            if (entryField != null) {
                entry.editField(library, entryField, newValue, saver, () -> param.getTableView().refresh());
            }
        };
    }

    public static void disableColumnReorder(TableView<?> tableView) {
        // Columns present now are locked first, and the listener covers columns added later;
        // columns nested inside a column group are not touched.
        tableView.getColumns().forEach(c -> c.setReorderable(false));
        tableView.getColumns().addListener((ListChangeListener<TableColumn<?, ?>>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(c -> c.setReorderable(false));
            }
        });
    }
}
