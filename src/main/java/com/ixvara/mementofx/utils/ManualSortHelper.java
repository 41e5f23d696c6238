/*
 * Keeps a manual order in the entries' order values. A drag is recognized by the entry UUID it
 * carries, and the dropped entry gets a new value placed between its neighbours.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.input.Dragboard;

/**
 * Manual order: entries sort ascending by their order value, and a moved entry gets a value
 * between its new neighbours.
 */
public class ManualSortHelper {
    /**
     * Gap used when the entry lands at either end of the list.
     */
    static final double STEP = 1000;

    /**
     * True when the drag carries (as its URL) the UUID of an entry of this table.
     */
    public static boolean isOrderDragEvent(Dragboard dragboard, TableView<Entry> tableView) {
        if (!dragboard.hasUrl()) {
            return false;
        }
        String uuid = dragboard.getUrl();
        return tableView.getItems().stream().anyMatch(e -> uuid.equals(e.getUUID()));
    }

    /**
     * Gives the entry at index the mean of its neighbours' order values (or one STEP beyond the only
     * neighbour), then saves and pushes it.
     */
    public static void setOrderTimeBetween(List<Entry> entries, int index) {
        // The list must already hold the entry at its new index; a lone entry has no neighbours
        // and is left unchanged.
        if (index < 0 || index >= entries.size()) {
            return;
        }
        Double prev = index > 0 ? entries.get(index - 1).getManualOrder() : null;
        Double next = index < entries.size() - 1 ? entries.get(index + 1).getManualOrder() : null;
        double order;
        if (prev != null && next != null) {
            // Neighbours of 2000 and 3000 give 2500; first place before 1000 gives 0; last place
            // after 5000 gives 6000.
            order = (prev + next) / 2;
        } else if (prev != null) {
            order = prev + STEP;
        } else if (next != null) {
            order = next - STEP;
        } else {
            return;
        }
        entries.get(index).setOrderTime(order).persistAndPush();
    }
}
