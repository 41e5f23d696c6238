/*
 * Renders a string as a label that keeps at most maxLines lines, cutting the extra lines and
 * adding an ellipsis, while the label's own overrun style shortens lines too wide for the column.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;

/**
 * Read-only text cell showing at most the given number of lines, ending in an ellipsis where the
 * text is longer or wider.
 */
public class MultiLineEllipsisTableCell<E> extends FieldTableCell<E, String> {
    private final int maxLines;

    public MultiLineEllipsisTableCell(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty || item == null || item.isEmpty()) {
            setGraphic(null);
            return;
        }
        // Splitting on \R accepts any line break, and the -1 limit keeps blank lines; with
        // maxLines 2, "a\n\nb" becomes "a\n" plus the ellipsis.
        String[] lines = item.strip().split("\\R", -1);
        boolean cut = lines.length > maxLines;
        String text = cut ? String.join("\n", java.util.Arrays.copyOf(lines, maxLines)) + "…" : item.strip();
        Label label = new Label(text);
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        FieldTableColumn.colorize(this, label);
        setGraphic(label);
    }
}
