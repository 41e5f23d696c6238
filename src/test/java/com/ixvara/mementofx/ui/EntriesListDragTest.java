/*
 * Builds a manually sorted library with a write right and four entries, shows them in an
 * EntriesListView placed in a scene on the FX thread, then fires a press on row 1's drag handle
 * and a drop on row 3. The test object subscribes itself to the app's event bus, so onMove
 * collects every ChangeEntryOrderEvent the drop posts. The checks run after the FX job returns:
 * the new order of the backing list, a single move event whose target index points at the moved
 * entry, and the selection captured inside the job.
 */
package com.ixvara.mementofx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.library.EntriesListView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.FxTestSupport;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Pair;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.Test;

/**
 * Dropping a row of the manually sorted list view moves the dragged entry to the drop row and selects it;
 * pressing a row's handle leaves the row as it is, so the drag can start.
 */
class EntriesListDragTest {
    /**
     * Filled by onMove once the test has subscribed to the bus; the asserts expect exactly one
     * move from the one drop.
     */
    private final List<ChangeEntryOrderEvent> moves = new ArrayList<>();

    @Handler
    public void onMove(ChangeEntryOrderEvent e) {
        moves.add(e);
    }

    @Test
    @SuppressWarnings("unchecked")
    void droppedRowTakesTheDropPlace() throws Exception {
        LibraryFixture.start();
        // Created only when no earlier code set it, so the bus subscribed to is the one the
        // running app object holds.
        if (MementoApp.app == null) MementoApp.app = new MementoApp();
        MementoApp.app.getEventBus().subscribe(this);
        LocalLibrary library = LibraryFixture.library("Drag");
        // The pair's second value is 0; together with mWrite = 1 below this gives the manually
        // sorted, writable library the drop is expected to reorder.
        library.getSortOptions().getSort().add(new Pair<>(SortOptions.SORT_MANUALLY, 0));
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mWrite = 1;
        library.setRight(right);
        ObservableList<Entry> entries = FXCollections.observableArrayList();
        for (int i = 0; i < 4; i++) entries.add(LibraryFixture.entry(library));
        // Immutable copy of the starting order, so expected orders can be named by original index
        // after entries is changed in place.
        List<Entry> before = List.copyOf(entries);
        List<Entry> selected = new ArrayList<>();

        FxTestSupport.fx(() -> {
            EntriesListView view = new EntriesListView();
            ListView<Entry> list = (ListView<Entry>) view.init(entries, library, new LibraryAccessManager(library, entries));
            view.onLoadEntries(new ContextMenu(), FXCollections.observableSet(), Map.of(), FXCollections.observableArrayList(), null);
            // Putting the list in a scene and running applyCss and layout makes it create its
            // cells; without them lookupAll would find no .list-cell nodes.
            new Scene(list, 300, 300);
            list.applyCss();
            list.layout();
            // The virtual flow may hold spare cells with index -1 or past the last item, so only
            // indexes 0 to 3 are kept and sorted, making cells.get(i) the row of entry i.
            List<ListCell<Entry>> cells = list.lookupAll(".list-cell").stream().map(n -> (ListCell<Entry>) n)
                    .filter(c -> c.getIndex() >= 0 && c.getIndex() < 4).sorted(Comparator.comparingInt(ListCell::getIndex)).toList();
            // The press on an unselected row's handle must not select (and so redraw) the row, or no drag starts.
            Node handle = cells.get(1).lookup("#dragHandlerContainer");
            // Event coordinates are the handle's centre converted to scene space.
            Point2D at = handle.localToScene(handle.getLayoutBounds().getCenterX(), handle.getLayoutBounds().getCenterY());
            // A single primary-button click with only primaryButtonDown set; screen coordinates
            // stay 0.
            Event.fireEvent(handle, new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            assertTrue(list.getSelectionModel().isEmpty());
            ListCell<Entry> target = cells.get(3);
            // Dragboard has no public constructor, so it is built from a local clipboard through
            // the internal helper.
            Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            // PLAIN_TEXT carries a marker joined with this list's identity hash and URL carries
            // the dragged entry's UUID; the drop handler is expected to find the source list and
            // entry from these.
            dragboard.setContent(Map.of(javafx.scene.input.DataFormat.PLAIN_TEXT, "drag_and_drop_host_" + System.identityHashCode(list),
                    javafx.scene.input.DataFormat.URL, before.get(1).getUUID()));
            // The drop is fired straight at row 3's cell with MOVE and no DRAG_OVER before it;
            // gesture source, target and pick result are null.
            Event.fireEvent(target, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.MOVE,
                    null, null, null));
            // Copied inside the FX job because the selection is read only after fx returns.
            selected.addAll(list.getSelectionModel().getSelectedItems());
            return null;
        });

        // Moving entry 1 onto row 3 of [e0, e1, e2, e3] takes it out and puts it last: [e0, e2,
        // e3, e1].
        assertEquals(List.of(before.get(0), before.get(2), before.get(3), before.get(1)), entries);
        assertEquals(1, moves.size());
        // The event's target index, here 3, must name the moved entry in the reordered list.
        assertEquals(before.get(1), entries.get(moves.get(0).getTo()));
        assertEquals(List.of(before.get(1)), selected);
    }
}
