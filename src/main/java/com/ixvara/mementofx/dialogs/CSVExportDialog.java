/*
 * Builds the export form from its FXML view, previews it with the first entry, and returns the
 * controller's ExportOptions on OK. open then runs an ExportEntriesService with a progress dialog
 * and reports the service's message when it is done.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.csv.ExportEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;
import org.controlsfx.dialog.ProgressDialog;

/**
 * Chooses the file, the columns and their formats; OK writes the entries to the file.
 */
public class CSVExportDialog extends DialogFXMLBase<CSVExportDialog.ExportOptions, CSVExportDialogController> {

    /**
     * Immutable bundle of the chosen CSV format, target file and column descriptors, handed to the
     * export service.
     */
    public static class ExportOptions {
        private final CSVFormat csvFormat;
        private final File file;
        private final List<CSVExportDialogController.ColumnExportDescriptor> descriptors;

        public ExportOptions(CSVFormat csvFormat, File file, List<CSVExportDialogController.ColumnExportDescriptor> descriptors) {
            this.csvFormat = csvFormat;
            this.file = file;
            this.descriptors = descriptors;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public File getFile() {
            return file;
        }

        public List<CSVExportDialogController.ColumnExportDescriptor> getDescriptors() {
            return descriptors;
        }
    }

    public CSVExportDialog(Window owner, LocalLibrary library, List<Entry> entries) {
        super("/views/csv_export_dialog.fxml");
        initOwner(owner);
        setTitle(CommonStrings.getString("csv.export"));
        setResizable(true);
        getController().setLibrary(library);
        getController().setPreviewEntry(entries.get(0));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled while the file field is empty.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().fileField.textProperty().isEmpty());
        setResultConverter(b -> b == ButtonType.OK ? getController().getExportOptions() : null);
    }

    /** The entries must not be empty: the first one gives the preview column. */
    public static void open(Window owner, LocalLibrary library, List<Entry> entries) {
        // Cancel, or closing the dialog, skips the export, since the Optional is then empty.
        new CSVExportDialog(owner, library, entries).showAndWait().ifPresent(options -> {
            ExportEntriesService service = new ExportEntriesService(options, library, entries);
            // Reuses the import dialog's message alert to report the service's final message.
            service.setOnSucceeded(event -> CSVImportDialog.showResult(service.getMessage()));
            // The progress dialog is created before start so it follows the service from its first
            // state.
            ProgressDialog progress = new ProgressDialog(service);
            progress.initOwner(owner);
            progress.setTitle(CommonStrings.getString("csv.export"));
            service.start();
        });
    }
}
