/*
 * Imports entries from a CSV file into a library on a background JavaFX task. The task reads every
 * record and skips those before the configured first line. For each remaining record it creates an
 * empty entry and fills it column by column with each descriptor's parser, keeping only entries
 * that parse without error. Accepted entries are batch-persisted, a push service is started, and,
 * unless the library is encrypted, they are batch-indexed for search. A shared log is republished
 * as the task message and ends with processed, imported and error counts.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class ImportEntriesService extends Service<Void>{
    private static final Logger log = Logger.getLogger(ImportEntriesService.class.getName());
    private CSVImportDialog.ImportOptions options;
    private LocalLibrary library;

    public ImportEntriesService(LocalLibrary library, CSVImportDialog.ImportOptions options) {
        this.options = options;
        this.library = library;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                long beginTime = System.currentTimeMillis();
                Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
                StringBuilder message = new StringBuilder();
                List<Entry> entries = new ArrayList<>();
                // Declared before the try so the summary can use it even when reading fails, in
                // which case it stays 0.
                int total = 0;

                // BOMInputStream drops a leading UTF-8 byte order mark, which would otherwise
                // stick to the first column's text.
                try (InputStreamReader fileReader = new InputStreamReader(new BOMInputStream(
                        Files.newInputStream(options.getFile().toPath())), StandardCharsets.UTF_8)) {

                    CSVParser parser = options.getCsvFormat().parse(fileReader);
                    // All records are loaded at once so the count is known for the total and for
                    // progress.
                    List<CSVRecord> records = parser.getRecords();
                    total = records.size() - (options.getBeginLine() - 1);

                    int line = 1;
                    // Entries get creation times one millisecond apart, starting from now, so no
                    // two share a timestamp.
                    long lastCreationTime = new Date().getTime();
                    for(CSVRecord r : records) {
                        if (options.getBeginLine() > line) {
                            line++;
                            continue; //пропустили
                        }

                        Entry entry = Entry.createEmpty(fields, library.getUuid(), new Date(lastCreationTime));
                        lastCreationTime += 1; //+1 millisecond, потому что могут быть коллизии

                        message.append("Row ").append(line).append(" ");
                        // A record that fails to parse is not added, and it shows up later in the
                        // error count.
                        if (parseFields(message, r, entry))
                            entries.add(entry);

                        // The denominator includes skipped records, so progress is measured
                        // against the whole file.
                        updateProgress(line++, records.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }

                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't import from csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    // Entries parsed before an exception are still saved. An exception from saving
                    // or indexing escapes call() from this finally block.
                    if (entries.size() > 0) {
                        persist(message, entries);
                        new PushEntriesService(library).start();
                        if (!library.isEncrypted()) { //не будем индексировать, потому что зашифровано
                            index(message, entries);
                        }
                    }
                }
                message.append(CommonStrings.getString("csv.result.processed")).append(" ").append(total).append("\n");
                message.append(CommonStrings.getString("csv.result.imported")).append(" ").append(entries.size()).append("\n");
                // Errors are derived as processed minus imported: 8 processed and 6 imported
                // report 2 errors.
                message.append(CommonStrings.getString("csv.result.errors")).append(" ").append(total - entries.size()).append("\n");

                updateMessage(message.toString());
                log.log(Level.INFO, "Import " + entries.size() +" entries for "+ (System.currentTimeMillis() - beginTime) + " ms");
                return null;
            }


            private void persist(StringBuilder message, List<Entry> entries) {
                message.append("Saving ... ");
                updateMessage(message.toString());
                // Writes all accepted entries in one batch call before the log line is marked OK.
                ModelUtils.batchPersist(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }


            private void index(StringBuilder message, List<Entry> entries) {
                message.append("Indexing ... ");
                updateMessage(message.toString());
                Search.GET.batchIndex(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }


            // Parses each attribute column of a link field as an array and stores the i-th value
            // under index i for that attribute's template, so a column that yields two values sets
            // indexes 0 and 1. Blank or missing columns are skipped.
            private void parseAttributes(CSVRecord r, EntryField field, List<CSVImportDialogController.ColumnImportDescriptor> attrDescriptors) {
                LinkToEntryFieldController.RelationAttributes attributes = new LinkToEntryFieldController.RelationAttributes();
                for(CSVImportDialogController.ColumnImportDescriptor attrDescriptor : attrDescriptors) {
                    FieldTemplate attrTemplate = attrDescriptor.templateProperty().get();
                    String value = (r.isSet(attrDescriptor.getColumn())) ? r.get(attrDescriptor.getColumn()) : null;
                    if (StringUtils.isEmpty(value)) continue;

                    List<EntryField> parsed = attrDescriptor.getParser().parseArray(attrTemplate, value, attrDescriptor.getParserOptions());
                    for(int i=0; i<parsed.size();i++) {
                        attributes.put(i, attrTemplate.getUuid(), parsed.get(i).getContent());
                    }
                }
                // When every attribute column was blank, the field's attributes are left
                // untouched.
                if (!attributes.isEmpty()) //without empty attributes
                    field.setAttributes(attributes);
            }


            // The author column sets the entry's author, attribute columns are skipped here, and
            // every other column is parsed into its field. A blank or missing cell leaves the
            // field as created. The first parse error logs the field title, abandons the rest of
            // the row and returns false.
            private boolean parseFields(StringBuilder message, CSVRecord r, Entry entry) {
                for(CSVImportDialogController.ColumnImportDescriptor m : options.getDescriptors()) {
                    FieldTemplate template = m.templateProperty().get();
                    if ("author".equals(template.getUuid())) {
                        String author = (r.isSet(m.getColumn())) ? r.get(m.getColumn()) : null;
                        if (!StringUtils.isEmpty(author))
                            entry.setAuthor(author);
                    } else if (!m.isAttribute()) {
                        EntryField field = entry.getField(template.getNumber());
                        try {
                            String value = (r.isSet(m.getColumn())) ? r.get(m.getColumn()) : null;
                            // This continue skips to the next descriptor, so a link field's
                            // attributes are read only when its own cell has a value.
                            if (StringUtils.isEmpty(value)) continue;

                            m.getParser().parse(field, value, m.getParserOptions());

                            //если поле связи, то парсим attributes, если есть
                            if (field.getController() instanceof LinkToEntryFieldController) {
                                parseAttributes(r, field, options.getAttributesDescriptions(field.getTemplate()));
                            }
                        } catch (IFieldParser.FieldParseException e) {
                            message.append("Skipped, " +field.getTemplate().getTitle() + " "+ e.getLocalizedMessage());
                            return false;
                        }
                    }
                }
                // On success the row's log line ends with the entry's title.
                message.append(entry.getTitle());
                return true;
            }
        };
    }
}
