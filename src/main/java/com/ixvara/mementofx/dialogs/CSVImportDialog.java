/*
 * Builds the import form from its FXML view and, on OK, packs the controller's file, format, begin
 * line and column mapping into ImportOptions. open then runs an ImportEntriesService with a
 * progress dialog, calls the caller's success handler, and shows the service's message.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.ImportEntriesService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.apache.commons.csv.CSVFormat;
import org.controlsfx.dialog.ProgressDialog;

/**
 * Chooses a CSV file and maps its columns to fields; OK imports the rows into the library.
 */
public class CSVImportDialog extends DialogFXMLBase<CSVImportDialog.ImportOptions, CSVImportDialogController> {

    /**
     * Immutable bundle passed to ImportEntriesService; the descriptor list is kept as it was
     * given.
     */
    public static class ImportOptions {
        private final File file;
        private final CSVFormat csvFormat;
        private final int beginLine;
        private final List<CSVImportDialogController.ColumnImportDescriptor> descriptors;

        public ImportOptions(File file, CSVFormat csvFormat, int beginLine, List<CSVImportDialogController.ColumnImportDescriptor> descriptors) {
            this.file = file;
            this.csvFormat = csvFormat;
            this.beginLine = beginLine;
            this.descriptors = descriptors;
        }

        public File getFile() {
            return file;
        }

        public CSVFormat getCsvFormat() {
            return csvFormat;
        }

        public int getBeginLine() {
            return beginLine;
        }

        /** Every mapped column; ImportEntriesService reads attribute columns through getAttributesDescriptions. */
        public List<CSVImportDialogController.ColumnImportDescriptor> getDescriptors() {
            return descriptors;
        }

        public List<CSVImportDialogController.ColumnImportDescriptor> getAttributesDescriptions(FieldTemplate linkField) {
            // Example: with columns mapped to two link fields, this returns only the attribute
            // columns whose owner has this link field's UUID. Comparing UUIDs also matches
            // distinct template objects of the same field.
            return descriptors.stream().filter(d -> d.isAttribute() && linkField.getUuid().equals(d.getOwner().getUuid())).toList();
        }
    }

    public CSVImportDialog(Window owner, LocalLibrary library) {
        super("/views/csv_import_dialog.fxml");
        initOwner(owner);
        setTitle(CommonStrings.getString("csv.import"));
        setResizable(true);
        getController().setLibrary(library);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled while no file is chosen.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(getController().fileField.textProperty().isEmpty());
        // The options are read from the controller only when OK is pressed, so they reflect the
        // final form state.
        setResultConverter(b -> b == ButtonType.OK ? new ImportOptions(getController().getFile(),
                getController().getCurrentCSVFormat(), getController().getBeginLine(), getController().getDescriptors()) : null);
    }

    public static void open(Window owner, LocalLibrary library, EventHandler<WorkerStateEvent> onSucceeded) {
        new CSVImportDialog(owner, library).showAndWait().ifPresent(options -> {
            ImportEntriesService service = new ImportEntriesService(library, options);
            service.setOnSucceeded(event -> {
                // The caller's handler runs first, then the result alert appears.
                onSucceeded.handle(event);
                showResult(service.getMessage());
            });
            // The progress dialog is created before start so it follows the service from its first
            // state.
            ProgressDialog progress = new ProgressDialog(service);
            progress.initOwner(owner);
            progress.setTitle(CommonStrings.getString("csv.import"));
            service.start();
        });
    }

    /**
     * Package-private so the export dialog can share it. show does not block, and the header is
     * removed so that only the message appears.
     */
    static void showResult(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setHeaderText(null);
        alert.show();
    }
}
