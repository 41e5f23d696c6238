/*
 * Exports a list of entries to a CSV file on a background JavaFX task. The task first recalculates
 * script fields, then opens the output file as UTF-8 and writes a header built from the
 * descriptors' column names. It then writes one record per entry, with one cell per descriptor. A
 * cell's text comes from the field's exporter, from the attribute fields of linked entries, or
 * from copying attached files into an export directory and listing the copied paths. A text log
 * grows row by row and is republished as the task message, and progress is updated after each row.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.csv.formatters.FileFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.ScriptHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ExportEntriesService extends Service<Void> {
    private static final Logger log = Logger.getLogger(ExportEntriesService.class.getName());

    private CSVExportDialog.ExportOptions options;
    private LocalLibrary library;
    private List<Entry> entries;

    public ExportEntriesService(CSVExportDialog.ExportOptions options, LocalLibrary library, List<Entry> entries) {
        this.options = options;
        this.library = library;
        this.entries = entries;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            // Names of files already copied in this run, stored lowercased so "A.png" and "a.png"
            // count as the same name; each task gets a fresh set.
            private final Set<String> usedNames = new HashSet<>();

            @Override
            protected Void call() throws Exception {
                //расчитываем скриптовые поля
                new ScriptHelper().calc(entries);

                StringBuilder message = new StringBuilder();

                // The writer is opened outside the try, so a failure here escapes call() and ends
                // in failed() rather than in the row log.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(options.getFile()),
                        Charset.forName("UTF-8").newEncoder());

                // One header name per descriptor, in the same order write() prints cells, so
                // headers and cells line up.
                CSVFormat csvFormat = options.getCsvFormat()
                        .withHeader(options.getDescriptors().stream().map(d -> d.columnProperty().get()).toArray(String[]::new));

                // An exception on any row stops the loop and its message ends the log, but the
                // task still completes normally; rows printed before it are kept once the writer
                // is closed.
                try {
                    CSVPrinter printer = new CSVPrinter(writer, csvFormat);

                    // One-based counter used both as the row label and as the progress numerator,
                    // so after the third of three entries progress reads 3/3.
                    int line = 1;
                    for (Entry e : entries ) {
                        message.append("Row ").append(line);
                        if (!e.isWild()) {
                            message.append(" ").append(e.getTitle());
                        }
                        message.append(" ... ");

                        // If this throws, "OK" is never appended and the exception message
                        // finishes this row's line.
                        write(printer, e);

                        message.append("OK");
                        updateProgress(line++, entries.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't export to csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    // Closing the writer also ends the printer's output; close errors are
                    // swallowed.
                    IOUtils.closeQuietly(writer);
                }

                updateMessage(message.toString());

                return null;
            }


            // Prints exactly one cell per descriptor in header order and then ends the record; an
            // empty field is printed as null and left to the CSV format's null handling.
            private void write(CSVPrinter printer, Entry e) throws IOException {
                for(CSVExportDialogController.ColumnExportDescriptor d : options.getDescriptors()) {

                    EntryField field = e.getField(d.templateProperty().get().getNumber());

                    // For an attribute column of a link field, the cell joins the chosen attribute
                    // of each linked entry with commas, and empty attributes leave gaps, e.g.
                    // "a,,c".
                    if (d.isAttr() && field.getController() instanceof LinkToEntryFieldController) {
                        printer.print(field.isEmptyValue() ? null :
                                ((LinkToEntryFieldController)field.getController()).getAttributeFields(field, d.getAttr())
                                .stream().map(a -> a.isEmptyValue() ? "" :
                                        a.getTemplate().getController().getExporter().format(a, d.getFormatterOptions()))
                                .collect(Collectors.joining(",")));
                    } else if (field.getController() instanceof FilesFieldControllerBase fieldController &&
                               d.getFormatterOptions() instanceof FileFieldFormatter.FileFieldFormatterOptions fileFormatOptions &&
                               fileFormatOptions.exportFiles) {
                        // Files are copied only when the descriptor's file formatter options ask
                        // for it; otherwise a files field goes through the generic exporter below.
                        exportFiles(printer, e, field, fieldController, fileFormatOptions);
                    } else {
                        printer.print(field.isEmptyValue() ? null : field.getTemplate()
                                .getController().getExporter().format(field, d.getFormatterOptions()));
                    }
                }
                printer.println();
            }


            // Resolves each listed URI to a local copy, dropping those that give null, and copies
            // each into the export directory. Copies that fail are dropped. The cell is the
            // comma-joined list of destination paths. The options parameter hides the service's
            // options field here.
            private void exportFiles(CSVPrinter printer, Entry e, EntryField field, FilesFieldControllerBase controller,
                                     FileFieldFormatter.FileFieldFormatterOptions options) throws IOException {

                File exportDir = new File(options.exportDir);
                printer.print( controller.getListURI(field).stream()
                        .map(uri -> controller.getLocalCopyURISafe(field, uri)).filter(Objects::nonNull)
                        .map(uri -> {
                            File source = new File(uri);
                            // Only the file name is kept; a name already used in this export
                            // gets a numbered suffix.
                            File dest = new File(exportDir, uniqueName(source.getName()));
                            try {
                                FileUtils.copyFile(source, dest);
                                return dest.getPath();
                            } catch (IOException ignored) {}
                            return null;
                        }).filter(Objects::nonNull).collect(Collectors.joining(","))
                );
            }

            private String uniqueName(String name) {
                String unique = name;
                int dot = name.lastIndexOf('.');
                // Tries the plain name first and then numbered variants until the set accepts one:
                // with "photo.jpg" and "photo_1.jpg" already used, the result is "photo_2.jpg". A
                // name whose only dot is first, such as ".cfg", gets the suffix at the end:
                // ".cfg_1".
                for (int i = 1; !usedNames.add(unique.toLowerCase(Locale.ROOT)); i++) {
                    unique = dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i;
                }
                return unique;
            }
        };
    }



    /**
     * Reached only when call() itself throws, for example while recalculating scripts or opening
     * the file, because row errors are caught inside the task.
     */
    @Override
    protected void failed() {
        super.failed();
        log.log(Level.SEVERE, "Can't export entries", getException());
    }

}
