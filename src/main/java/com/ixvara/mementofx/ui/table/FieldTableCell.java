/*
 * Common base for field cells that passes validation and coloring on to the owning
 * FieldTableColumn, through its static helpers.
 */
package com.ixvara.mementofx.ui.table;

import javafx.application.Platform;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.commons.lang3.StringUtils;

public class FieldTableCell<S, T> extends TableCell<S, T> {
    protected void validator(Control control) {
        // Registration runs later on the FX thread, after the current call returns.
        Platform.runLater(() -> FieldTableColumn.validator(this, control));
    }

    protected boolean isValid(Control control) {
        return FieldTableColumn.isValid(this, control);
    }

    protected void setTextContent(String text) {
        // Non-empty colored text is shown as a Label graphic that the column can color. Empty text
        // or disabled colorize falls back to plain setText.
        if (FieldTableColumn.isColorize(this) && StringUtils.isNotEmpty(text)) {
            Label label = new Label(text);
            FieldTableColumn.colorize(this, label);
            setGraphic(label);
            setText(null);
        } else {
            setText(text);
        }
    }
}
