/*
 * Shows a menu icon in each non-empty row and starts a move drag from it, carrying the row's UUID
 * and a snapshot of the row.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Drag handle of a manually sorted table: dragging it starts a move of the row's entry, whose
 * UUID is the cell value.
 */
public class ManualSortTableCell<E> extends TableCell<E, String> {

    public ManualSortTableCell() {
        setOnDragDetected(event -> {
            // Empty rows and rows without a UUID can't be dragged.
            if (isEmpty() || getItem() == null) {
                return;
            }
            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // Tags the drag with the table's identity hash, so a receiver can tell which table it
            // came from; the UUID travels in the URL slot.
            content.putString("drag_and_drop_host_" + System.identityHashCode(getTableView()));
            content.putUrl(getItem());
            dragboard.setContent(content);
            // Uses a snapshot of the whole row as the drag image, not just the handle.
            dragboard.setDragView(getTableRow().snapshot(null, null));
            event.consume();
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // Shows only the icon, never the UUID text.
        setGraphic(empty || item == null ? null : new FontIcon("fth-menu"));
    }
}
