/*
 * Draws each entry of a ListView through EntriesListCellView and, when the visible options allow
 * dragging, reorders the list by drag and drop. updateItem sets up the drag source through the
 * view's drag handler. A drop on another row first checks that the drag came from this same list
 * and finds the dragged entry by UUID. It then moves the entry within the list's items and passes
 * the move to the IMoveListener.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;

import java.util.function.Function;
import java.util.function.Predicate;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.reactfx.util.Tuple2;

/**
 * List cell drawing an entry through EntriesListCellView. When rows are draggable, dropping a row
 * on another moves it to that row's place, selects it and reports the move to the move listener.
 */
public class EntriesListCell extends ListCell<Entry> {

    /**
     * Called after the items have already been reordered, with the entry's old and new index.
     */
    public interface IMoveListener {
        void onMove(Entry entry, int from, int to);
    }

    private final EntriesListCellView.VisibleOptions visibleOptions;
    private final Predicate<Entry> favorite;
    private final Function<Entry, Tuple2<Integer, Boolean>> commentsCounter;
    private IMoveListener moveListener;

    public EntriesListCell(EntriesListCellView.VisibleOptions visibleOptions, ContextMenu contextMenu,
                           Predicate<Entry> favorite, Function<Entry, Tuple2<Integer, Boolean>> commentsCounter) {
        this.visibleOptions = visibleOptions;
        this.favorite = favorite;
        this.commentsCounter = commentsCounter;
        setContextMenu(contextMenu);
        if (visibleOptions.draggable) {
            // Only drags from this very list view are accepted as moves; any other drag is
            // consumed without a transfer mode, so it cannot drop here.
            setOnDragOver(event -> {
                if (isOwnDrag(event.getDragboard())) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });
            setOnDragDropped(event -> {
                Dragboard dragboard = event.getDragboard();
                boolean done = false;
                if (isOwnDrag(dragboard) && !isEmpty() && moveListener != null) {
                    // The dragboard URL holds the dragged entry's UUID; -1 means no item has it,
                    // and then nothing moves.
                    int from = indexOf(dragboard.getUrl());
                    int to = getIndex();
                    if (from >= 0 && from != to) {
                        // Removing first and then inserting at the target index places the entry
                        // at the target position. With A B C D, dragging A onto D gives from 0 and
                        // to 3, and the list becomes B C D A.
                        Entry entry = getListView().getItems().remove(from);
                        getListView().getItems().add(to, entry);
                        getListView().getSelectionModel().clearAndSelect(to);
                        moveListener.onMove(entry, from, to);
                        done = true;
                    }
                }
                event.setDropCompleted(done);
                event.consume();
            });
        }
    }

    public EntriesListCell setMoveListener(IMoveListener moveListener) {
        this.moveListener = moveListener;
        return this;
    }

    private boolean isOwnDrag(Dragboard dragboard) {
        // The dragboard string must name this ListView by its identity hash, which keeps drags
        // from another list or application out.
        return getListView() != null && dragboard.hasString()
                && dragboard.getString().equals("drag_and_drop_host_" + System.identityHashCode(getListView()));
    }

    private int indexOf(String entryUUID) {
        for (int i = 0; i < getListView().getItems().size(); i++) {
            if (getListView().getItems().get(i).getUUID().equals(entryUUID)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        // A fresh view is built on every update, so the cell carries no state over from the entry
        // it showed before.
        EntriesListCellView view = new EntriesListCellView(item, visibleOptions, favorite.test(item),
                commentsCounter != null ? commentsCounter.apply(item) : null);
        if (visibleOptions.draggable) {
            view.initDragHandler(item, getListView());
        }
        setGraphic(view.getRoot());
    }
}
