/*
 * A table cell holding one button, flat-styled, with an optional icon and tooltip. Pressing it
 * passes the item of the row the cell currently shows to the action, and forTableColumn supplies
 * the cell factory for a column.
 */
package com.ixvara.mementofx.ui;

import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Cell with one button that runs an action on its row's item.
 */
public class ActionButtonTableCell<S> extends TableCell<S, Button> {
    private final Button button;

    public ActionButtonTableCell(String label, String tooltip, String icon, Consumer<S> action) {
        button = new Button(label);
        if (icon != null) {
            button.setGraphic(new FontIcon(icon));
        }
        if (tooltip != null) {
            button.setTooltip(new Tooltip(tooltip));
        }
        button.getStyleClass().add("flat");
        // The row item is looked up at click time, so a cell reused for another row acts on that
        // row's item.
        button.setOnAction(e -> action.accept(getTableView().getItems().get(getIndex())));
    }

    /** label, tooltip and icon may each be null. */
    public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(String label, String tooltip, String icon, Consumer<S> action) {
        return column -> new ActionButtonTableCell<>(label, tooltip, icon, action);
    }

    @Override
    protected void updateItem(Button item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // The cell's own button is shown on every non-empty row; the column's Button value is not
        // used.
        setGraphic(empty ? null : button);
    }
}
