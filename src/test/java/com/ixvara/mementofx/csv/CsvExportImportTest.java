/*
 * Round-trips entries through the CSV export and import services. It also checks that a bad row is
 * skipped and that file fields export to separate copies. setUp builds a Cities library with two
 * indexed entries and records each city's UUID by title in cityIds. structure gives any library
 * the same six fields, the sixth linking into Cities, so one library's export maps column by
 * column onto another. Each service runs through LibraryFixture.run, whose returned string the
 * tests use as the log in failure messages.
 */
package com.ixvara.mementofx.csv;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.formatters.FileFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.search.Search;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entries go out to CSV and back into an empty library of the same structure. */
class CsvExportImportTest {
    /**
     * Shared by all tests: the link field built by structure targets this library.
     */
    private static LocalLibrary cities;
    /**
     * Maps each city title to its entry UUID, such as Paris to the first entry's UUID. Imported
     * links must resolve to these UUIDs.
     */
    private static Map<String, String> cityIds;

    @BeforeAll
    static void setUp() throws Exception {
        LibraryFixture.start();
        cities = LibraryFixture.library("Cities");
        FieldTemplate name = LibraryFixture.field(cities, 1, "Name", "ft_string");
        // Making Name the title field lets cityIds key by Entry::getTitle and makes exported links
        // show the city name.
        name.setUsage(FieldUsage.USAGE_IN_TITLE);
        LibraryFixture.save(cities, name);
        List<Entry> entries = List.of(LibraryFixture.entry(cities), LibraryFixture.entry(cities));
        entries.get(0).getField(1).getContent().setStringContent("Paris");
        entries.get(1).getField(1).getContent().setStringContent("Rome");
        ModelUtils.batchPersist(cities.getUuid(), entries);
        // The cities are both persisted and indexed for search before any test runs.
        Search.GET.batchIndex(cities.getUuid(), entries);
        cityIds = entries.stream().collect(Collectors.toMap(Entry::getTitle, Entry::getUUID));
    }

    /**
     * Field numbers 1 to 6 are fixed, so entry and the tests can reach fields by number in any
     * library built this way.
     */
    private static List<FieldTemplate> structure(LocalLibrary library) {
        FieldTemplate title = LibraryFixture.field(library, 1, "Title", "ft_string");
        title.setUsage(FieldUsage.USAGE_IN_TITLE);
        FieldTemplate city = LibraryFixture.field(library, 6, "City", "ft_lib_entry");
        ((LinkToEntryFieldController) city.getController()).setSlaveLibraryUUID(city, cities);
        // Kind is a single choice with Book as item 0 and Film as item 1. Tags is a multi-choice
        // with red, green and blue as items 0, 1 and 2.
        return LibraryFixture.save(library, title,
                LibraryFixture.field(library, 2, "Count", "ft_int"),
                LibraryFixture.field(library, 3, "Born", "ft_date"),
                LibraryFixture.choiceField(library, 4, "Kind", "ft_str_list", "Book", "Film"),
                LibraryFixture.choiceField(library, 5, "Tags", "ft_multy_str_list", "red", "green", "blue"),
                city);
    }

    private static Entry entry(LocalLibrary library, String title, int count, LocalDate born, int kind, String tags, String city) {
        Entry e = LibraryFixture.entry(library);
        e.getField(1).getContent().setStringContent(title);
        e.getField(2).getContent().setIntContent(count);
        // Dates are stored as text holding the epoch milliseconds of local midnight. For 5 March
        // 2024, export writes 2024-03-05.
        e.getField(3).getContent().setStringContent(String.valueOf(born.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        // Kind holds the item index, so 1 means Film.
        e.getField(4).getContent().setIntContent(kind);
        // Tags hold comma-separated item indexes, so "0,2" means red and blue.
        e.getField(5).getContent().setStringContent(tags);
        // The link's refs hold the city's UUID. Its string content gets a fresh random UUID, which
        // the test never checks after import.
        e.getField(6).getContent().setRefs(List.of(cityIds.get(city)));
        e.getField(6).getContent().setStringContent(UUID.randomUUID().toString());
        return e;
    }

    private static CSVImportDialog.ImportOptions importOptions(File file, List<FieldTemplate> fields) throws Exception {
        // Header names come from splitting the first line at commas. This holds only while no
        // header cell is quoted or contains a comma.
        List<String> header = List.of(Files.readAllLines(file.toPath()).get(0).split(","));
        // Each target field becomes an import target with a null second argument.
        List<CSVImportDialogController.Target> targets = fields.stream().map(t -> new CSVImportDialogController.Target(t, null)).toList();
        // mapColumns pairs header names with targets, and columns it cannot pair have a null
        // template and are dropped. A file with only Title and Count therefore imports just those
        // two fields.
        return new CSVImportDialog.ImportOptions(file, CSVFormat.DEFAULT, 2,
                CSVImportDialogController.mapColumns(header, List.of(), targets).stream().filter(d -> d.templateProperty().get() != null).toList());
    }

    @Test
    void exportedEntriesImportWithTheSameValues() throws Exception {
        LocalLibrary source = LibraryFixture.library("Source");
        structure(source);
        List<Entry> entries = List.of(entry(source, "Dune", 42, LocalDate.of(2024, 3, 5), 1, "0,2", "Paris"),
                entry(source, "Alien", 7, LocalDate.of(2023, 12, 31), 0, "1", "Rome"));
        File file = File.createTempFile("export", ".csv");
        // Sorting the fields puts the columns in the fields' natural order. The expected line
        // assumes that order: title, count, date, kind, tags, city.
        List<CSVExportDialogController.ColumnExportDescriptor> columns = entries.get(0).getFields().stream().sorted()
                .map(CSVExportDialogController.ColumnExportDescriptor::new).collect(Collectors.toList());
        LibraryFixture.run(new ExportEntriesService(new CSVExportDialog.ExportOptions(CSVFormat.DEFAULT, file, columns), source, entries));
        // The expected Dune row: kind 1 as Film, tags 0,2 as the quoted "red,blue", and the link
        // as the city title Paris. The whole file is the failure message.
        assertTrue(Files.readString(file.toPath()).contains("Dune,42,2024-03-05,Film,\"red,blue\",Paris"), Files.readString(file.toPath()));

        LocalLibrary target = LibraryFixture.library("Target");
        List<FieldTemplate> fields = structure(target);
        String log = LibraryFixture.run(new ImportEntriesService(target, importOptions(file, fields)));
        // Imported entries are read back from the stored models with the target's own fields and
        // keyed by title.
        Map<String, Entry> imported = ModelUtils.entriesFromModels(Database.DB.entries(target.getUuid()).values(), fields, 0, target.getUuid())
                .stream().collect(Collectors.toMap(Entry::getTitle, e -> e));
        assertEquals(2, imported.size(), log);
        Entry dune = imported.get("Dune");
        assertEquals(42, dune.getField(2).getContent().getIntContent());
        // The date must come back as the same millisecond string, so export and import must turn
        // dates to text and back in the same zone.
        assertEquals(entries.get(0).getField(3).getContent().getStringContent(), dune.getField(3).getContent().getStringContent());
        assertEquals("Film", dune.getField(4).getStringValue());
        assertEquals(List.of("red", "blue"), ((MultiChoiceFieldController) fields.get(4).getController()).getStringValues(dune.getField(5)));
        // The name Paris is resolved back to the city's UUID, and Alien's Rome likewise below.
        assertEquals(List.of(cityIds.get("Paris")), dune.getField(6).getContent().getRefs());
        assertEquals(List.of(cityIds.get("Rome")), imported.get("Alien").getField(6).getContent().getRefs());
    }

    @Test
    void rowWithBadNumberIsSkippedWithTheParserMessage() throws Exception {
        LocalLibrary target = LibraryFixture.library("Numbers");
        List<FieldTemplate> fields = structure(target);
        File file = File.createTempFile("bad", ".csv");
        // Two data rows: Good should import, and Bad holds abc where Count needs an integer.
        Files.writeString(file.toPath(), "Title,Count\nGood,5\nBad,abc\n");
        String log = LibraryFixture.run(new ImportEntriesService(target, importOptions(file, fields)));
        // The log names the skip, the column and the parser's message.
        assertTrue(log.contains("Skipped, Count Not a number: abc"), log);
        // Only Good is stored, so the bad row does not stop the import.
        assertEquals(1, Database.DB.entries(target.getUuid()).size(), log);
    }

    @Test
    void sameNamedFilesOfTwoEntriesAreBothCopiedOut() throws Exception {
        LocalLibrary library = LibraryFixture.library("Covers");
        LibraryFixture.save(library, LibraryFixture.field(library, 1, "Cover", "ft_file"));
        Path home = Files.createTempDirectory("covers");
        List<Entry> entries = new ArrayList<>();
        for (String name : List.of("first", "second")) {
            // Each source file is cover.txt in its own subdirectory and holds that directory's
            // name. The two sources share a file name but not their contents.
            Path cover = Files.writeString(Files.createDirectory(home.resolve(name)).resolve("cover.txt"), name);
            Entry e = LibraryFixture.entry(library);
            // The file field holds the file's URI as text.
            e.getField(1).getContent().setStringContent(cover.toUri().toString());
            entries.add(e);
        }
        CSVExportDialogController.ColumnExportDescriptor column = new CSVExportDialogController.ColumnExportDescriptor(entries.get(0).getField(1));
        // The formatter options name the out directory. The test expects each exported cell to
        // hold the path of a file with the matching source contents.
        column.formatterOptionsProperty().set(new FileFieldFormatter.FileFieldFormatterOptions(true, Files.createDirectory(home.resolve("out")).toString()));
        File file = File.createTempFile("covers", ".csv");
        LibraryFixture.run(new ExportEntriesService(new CSVExportDialog.ExportOptions(CSVFormat.DEFAULT, file, List.of(column)), library, entries));

        // Row 0 is the header, and rows 1 and 2 are the two entries.
        List<CSVRecord> rows = CSVFormat.DEFAULT.parse(Files.newBufferedReader(file.toPath())).getRecords();
        // Both sources are named cover.txt, so distinct paths show the second copy did not
        // overwrite the first.
        assertNotEquals(rows.get(1).get(0), rows.get(2).get(0), Files.readString(file.toPath()));
        assertEquals("first", Files.readString(Path.of(rows.get(1).get(0))));
        assertEquals("second", Files.readString(Path.of(rows.get(2).get(0))));
    }
}
