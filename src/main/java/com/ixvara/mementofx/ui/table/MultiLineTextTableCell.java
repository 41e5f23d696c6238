/*
 * Edits a string cell in a wrapping TextArea and, outside editing, shows it on one line with each
 * newline replaced by a space. startEdit builds the TextArea once and reuses it, loading the
 * current value on each edit. A hidden Text node bound to the area's text measures the content, so
 * the area's preferred height follows it, capped at 200. Plain Enter or Tab commits when the
 * validator accepts the text, Shift or Ctrl with Enter inserts a newline, and Escape cancels.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

public class MultiLineTextTableCell<E> extends FieldTableCell<E, String> {

    private TextArea textArea;
    /**
     * This node is not added to any parent here; it only measures the edited text so its layout
     * height can size the TextArea.
     */
    private Text textHolder = new Text();
    /**
     * Last measured height, so the listener resizes the area only when the height actually
     * changes.
     */
    private double oldHeight;

    public MultiLineTextTableCell() {
        getStyleClass().add("text-field-table-cell");
    }

    @Override
    public void startEdit() {
        // Editing starts only when the cell, the table and the column are all editable.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        if (textArea == null) {
            textArea = new TextArea();
            // The minimum width is set once, when the area is first created: the cell width minus
            // the graphic gap on both sides.
            textArea.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            textArea.setWrapText(true);
            validator(textArea);
            textArea.setOnKeyPressed(t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                } else if (t.getCode() == KeyCode.ENTER && (t.isShiftDown() || t.isControlDown())) {
                    t.consume();
                    textArea.replaceSelection("\n");
                } else if (t.getCode() == KeyCode.ENTER || t.getCode() == KeyCode.TAB) {
                    // Drops the character just before the caret; if the result fails validation it
                    // is written back into the area and the edit stays open.
                    String text = new StringBuilder(textArea.getText()).deleteCharAt(textArea.getCaretPosition() - 1).toString();
                    if (isValid(textArea)) {
                        commitEdit(text);
                        t.consume();
                    } else {
                        textArea.setText(text);
                    }
                }
            });
        }

        // The area is reused across edits, so the current value is loaded each time.
        textArea.setText(getItem());
        super.startEdit();
        setText(null);
        setGraphic(textArea);

        textHolder.textProperty().unbind();
        // Rebinding the measuring Text to this area's text on each edit keeps its height tracking
        // the current content.
        textHolder.textProperty().bind(textArea.textProperty());

        // Height is measured text height plus 20, at most 200; e.g. text measuring 50 gives 70,
        // and text measuring 300 gives 200.
        textArea.setPrefHeight(Math.min(200.0, textHolder.getLayoutBounds().getHeight() + 20));

        textHolder.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            if (oldHeight != newValue.getHeight()) {
                oldHeight = newValue.getHeight();
                textArea.setPrefHeight(Math.min(200.0, textHolder.getLayoutBounds().getHeight() + 20));
            }
        });

        textArea.selectAll();
        textArea.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        // Restores the flattened view, e.g. "a\nb" shows as "a b".
        setTextContent(getSingleLineText());
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows and null or empty strings show nothing.
        if (isEmpty() || StringUtils.isEmpty(item)) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (textArea != null) {
                    textArea.setText(getItem());
                }
                setText(null);
                setGraphic(textArea);
            } else {
                setTextContent(getSingleLineText());
            }
        }
    }

    private String getSingleLineText() {
        // Only the newline character is replaced, so carriage returns stay; a null value stays
        // null.
        return getItem() != null ? getItem().replaceAll("\n", " ") : null;
    }
}
