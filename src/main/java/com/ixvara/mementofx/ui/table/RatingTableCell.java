/*
 * Builds a new star control on each update and scales it down. The control is disabled unless the
 * cell, table and column are all editable, and a clicked rating is committed as a cell edit.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TableCell;

import org.controlsfx.control.Rating;

/**
 * Rating cell drawn as stars; clicking a star of an editable row commits that rating.
 */
public class RatingTableCell<E> extends TableCell<E, Number> {
    private final int maxRating;

    public RatingTableCell(int maxRating) {
        this.maxRating = maxRating;
    }

    @Override
    protected void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty) {
            setGraphic(null);
            return;
        }
        Rating rating = new Rating(maxRating, item != null ? item.intValue() : 0);
        rating.setMaxSize(maxRating * 20, 20);
        rating.setStyle("-fx-scale-x: 0.7; -fx-scale-y: 0.7;");
        boolean editable = isEditable() && getTableView().isEditable() && getTableColumn().isEditable();
        rating.setDisable(!editable);
        rating.ratingProperty().addListener((o, oldValue, newValue) -> {
            // Nothing is committed when the stars already match the stored value, where null
            // counts as 0. The table edit must start first, because a TableCell ignores commitEdit
            // while it is not editing.
            if (editable && newValue.intValue() != (getItem() != null ? getItem().intValue() : 0)) {
                getTableView().edit(getIndex(), getTableColumn());
                commitEdit(newValue.intValue());
            }
        });
        setGraphic(rating);
    }
}
