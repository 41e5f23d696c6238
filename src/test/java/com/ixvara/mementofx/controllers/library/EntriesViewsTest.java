/*
 * Builds one library with a string, an integer and a date field and four entries. The same entries
 * are loaded into three view types through the shared IEntriesView init and onLoadEntries calls,
 * and each test checks where the entries land. The static setup moves user.home to a temp
 * directory, opens the database, registers the library and starts the JavaFX toolkit if it is not
 * already running. Each test makes its view and calls load, which fills the per-instance fields
 * map and entries list before the FX-thread calls.
 */
package com.ixvara.mementofx.controllers.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The library's entry views place each entry by its fields: table rows, calendar days, groups. */
class EntriesViewsTest {
    /**
     * Static because start registers it in the database before any test instance exists; every
     * template and entry takes its library UUID from it.
     */
    private static final LocalLibrary library = new LocalLibrary("lib-views", "owner", "flat:folder_blue.png");
    /**
     * Each test instance builds fresh templates, but template gives them the fixed UUIDs f1, f2
     * and f3, so they match across instances.
     */
    private final FieldTemplate genre = template(1, "Genre", new StringFieldController());
    private final FieldTemplate pages = template(2, "Pages", new IntFieldController());
    private final FieldTemplate read = template(3, "Read", new DateFieldController());
    /**
     * A LinkedHashMap keeps the put order genre, pages, read, and load hands this map to the view
     * as the library's fields.
     */
    private final Map<String, FieldTemplate> fields = new LinkedHashMap<>();
    /**
     * Observable so the views can watch it. load replaces its contents with setAll.
     */
    private final ObservableList<Entry> entries = FXCollections.observableArrayList();

    @BeforeAll
    static void start() throws Exception {
        // Set before Database.DB.init, so whatever the store derives from user.home lands in a new
        // temp directory.
        System.setProperty("user.home", Files.createTempDirectory("views-home").toString());
        Database.DB.init(false);
        Database.DB.libraries().put(library.getUuid(), library);
        try {
            // Platform.startup may run only once per JVM and throws IllegalStateException after
            // that. The exception is swallowed so this class works whether or not another class
            // started the toolkit.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    @AfterAll
    static void stop() {
        Database.DB.close();
    }

    /**
     * Builds a template whose UUID is "f" plus the number, so 2 gives f2. The same number becomes
     * the field number, and the template is tied to the library.
     */
    private static FieldTemplate template(int number, String title, FieldControllerBase controller) {
        FieldTemplate t = new FieldTemplate("f" + number, title, controller, library.getUuid());
        t.setNumber(number);
        return t;
    }

    /**
     * Creates an entry with a default field for each template, then fills in genre and pages. A
     * null readOn leaves the date at its default, and a null genreValue is stored as given.
     */
    private Entry entry(String uuid, String genreValue, int pagesValue, LocalDate readOn) {
        Entry e = Entry.create(uuid, List.of(EntryField.createDefault(genre), EntryField.createDefault(pages),
                EntryField.createDefault(read)), library.getUuid());
        e.getField(genre.getUuid()).getContent().setStringContent(genreValue);
        e.getField(pages.getUuid()).getContent().setIntContent(pagesValue);
        if (readOn != null) {
            ((DateFieldController) read.getController()).saveDateValue(e.getField(read.getUuid()),
                    Date.from(readOn.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        return e;
    }

    private void load(IEntriesView view) throws Exception {
        List.of(genre, pages, read).forEach(f -> fields.put(f.getUuid(), f));
        // a and b share 5 March 2024, and c is alone on 1 April. d has no genre and no date, which
        // tests the empty group and the calendar skip.
        entries.setAll(entry("a", "Fantasy", 300, LocalDate.of(2024, 3, 5)), entry("b", "Crime", 120, LocalDate.of(2024, 3, 5)),
                entry("c", "Fantasy", 90, LocalDate.of(2024, 4, 1)), entry("d", null, 10, null));
        // init and onLoadEntries touch JavaFX controls, so they run on the FX thread, and load
        // blocks until they finish.
        fx(() -> {
            view.init(entries, library, new LibraryAccessManager(library, entries));
            // Only the fields map carries data here. The menu, set and list are empty and the last
            // argument is null.
            view.onLoadEntries(new ContextMenu(), FXCollections.observableSet(), fields, FXCollections.observableArrayList(), null);
            return null;
        });
    }

    /**
     * Runs job on the FX thread and blocks for its result. A throwable from the job comes back
     * wrapped in ExecutionException, and a job still running after 30 seconds raises
     * TimeoutException instead of hanging the test.
     */
    private static <T> T fx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    void tableHasARowPerEntryAndACellPerField() throws Exception {
        EntriesTableView view = new EntriesTableView();
        load(view);
        // List equality: the table holds exactly the entries, in the same order.
        assertEquals(entries, view.tableView.getItems());
        assertEquals(List.of("Genre", "Pages", "Read"), view.tableView.getColumns().stream().map(TableColumn::getText).toList());
        TableColumn<Entry, ?> genreColumn = view.tableView.getColumns().get(0);
        TableColumn<Entry, ?> pagesColumn = view.tableView.getColumns().get(1);
        // Row 1 is entry b, whose genre is Crime. Row 2 is entry c, with 90 pages.
        assertEquals("Crime", genreColumn.getCellData(1));
        // The pages cell is compared through Number, so the assertion doesn't depend on the boxed
        // type the column returns.
        assertEquals(90, ((Number) pagesColumn.getCellData(2)).intValue());
    }

    @Test
    void calendarPlacesEntriesOnTheirDate() throws Exception {
        EntriesCalendarView view = new EntriesCalendarView();
        load(view);
        // The view keeps one calendar per date field, keyed by the field UUID, here f3.
        var calendar = view.calendars.get(read.getUuid());
        // Searches the whole of 2024 and maps each day to the UUIDs of its entries. The UUIDs are
        // sorted, so order within a day doesn't matter.
        Map<LocalDate, List<String>> days = calendar.findEntries(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 12, 31), ZoneId.systemDefault())
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                        d -> d.getValue().stream().map(e -> ((Entry) e.getUserObject()).getUUID()).sorted().toList()));
        // d has no date and is on no day.
        assertEquals(Map.of(LocalDate.of(2024, 3, 5), List.of("a", "b"), LocalDate.of(2024, 4, 1), List.of("c")), days);
    }

    @Test
    void groupsCollectEntriesByTheGroupField() throws Exception {
        GroupOptions options = new GroupOptions();
        // Groups by genre alone. The second argument is null.
        options.addField(genre, null);
        EntriesGroupView view = new EntriesGroupView(options);
        load(view);
        // Each root child is a group node whose value carries the key and whose children hold the
        // entries. A repeated key keeps its first list, and LinkedHashMap keeps the tree order.
        Map<String, List<String>> groups = view.tree.getRoot().getChildren().stream().collect(Collectors.toMap(
                g -> ((EntriesGroupView.Group) g.getValue()).key(),
                g -> g.getChildren().stream().map(TreeItem::getValue).map(e -> ((Entry) e).getUUID()).toList(),
                (x, y) -> x, LinkedHashMap::new));
        // Groups come in key order, Crime before Fantasy, and the empty key for the entry without
        // a genre comes last, although plain string order would put it first.
        assertEquals(List.of("Crime", "Fantasy", ""), List.copyOf(groups.keySet()));
        // Within a group, entries keep list order: a before c.
        assertEquals(List.of("a", "c"), groups.get("Fantasy"));
        assertEquals(List.of("d"), groups.get(""));
    }
}
