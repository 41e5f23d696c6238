/*
 * Reads the header row and the first data row of a CSV file and matches each column to an
 * importable field, a link attribute or the author. The result is shown in an editable table.
 * Reading runs again whenever the file or the delimiter changes, replacing every row; selecting a
 * row shows the options pane of its field's parser. Each row is a ColumnImportDescriptor whose
 * target drives its template and parser options, and getDescriptors and getBeginLine expose the
 * mapped columns and the starting line.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Maps the columns of a CSV file to the library's fields. Columns are matched to fields by title
 * ("Link:Attribute" for a link field's attribute); the user can change each mapping in the table.
 */
public class CSVImportDialogController extends CSVDialogControllerBase {
    private static final Logger log = Logger.getLogger(CSVImportDialogController.class.getName());
    public static final String AUTHOR = "author";

    @FXML public TableView<ColumnImportDescriptor> columnsTable;
    @FXML public TableColumn<ColumnImportDescriptor, String> csvColumn, previewColumn;
    @FXML public TableColumn<ColumnImportDescriptor, Target> fieldColumn;
    @FXML public Spinner<Integer> beginLine;

    /** A mapping target: a field, or an attribute template of a link field (owner). */
    public record Target(FieldTemplate template, FieldTemplate owner) {
        @Override
        public String toString() {
            return owner != null ? owner.getTitle() + ":" + template.getTitle() : template.getTitle();
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        openFile = true;
        // Line numbers start at 1; the default 2 is the first record after the header row that
        // readFile reads.
        beginLine.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE, 2));
        // PropertyValueFactory finds nameProperty(), previewProperty() and targetProperty() by
        // reflection, so renaming those accessors empties the columns.
        csvColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));
        fieldColumn.setCellValueFactory(new PropertyValueFactory<>("target"));
        // Re-parsing on a delimiter change rebuilds all rows, so mappings chosen by hand are lost.
        delimiter.valueProperty().addListener((o, ov, nv) -> readFile());
        columnsTable.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> optionParserOptions(nv));
    }

    @Override
    public void setFile(File file) {
        super.setFile(file);
        readFile();
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        // Only fields whose controller can import values and that the current user may edit.
        return t -> t.getController() instanceof IImportedField && getLam().isFieldEditable(t);
    }

    /** The fields, the author and every link field's attributes, in field order. */
    public List<Target> getTargets() {
        List<Target> targets = new ArrayList<>();
        for (FieldTemplate t : getFields()) {
            targets.add(new Target(t, null));
            if (t.getController() instanceof LinkToEntryFieldController ctl) {
                // Each attribute target keeps its link field as owner, which makes its title
                // Link:Attribute.
                ctl.getAttributeTemplates(t).forEach(a -> targets.add(new Target(a, t)));
            }
        }
        // A synthetic template keyed AUTHOR whose title is the localized author string; it is
        // always the last target.
        targets.add(new Target(new FieldTemplate(AUTHOR, CommonStrings.getString(AUTHOR)), null));
        return targets;
    }

    private void readFile() {
        // Cleared first, so a missing or unreadable file leaves no rows from an earlier file.
        columnsTable.getItems().clear();
        if (file == null) {
            return;
        }
        // BOMInputStream drops a leading byte order mark, so it does not stick to the first header
        // name; the text is decoded as UTF-8.
        try (InputStreamReader reader = new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8);
             CSVParser parser = getCurrentCSVFormat().parse(reader)) {
            var it = parser.iterator();
            // Only the first two records are read: the header and one preview row; an empty file
            // gives no columns.
            List<String> header = it.hasNext() ? it.next().toList() : List.of();
            CSVRecord previewRecord = it.hasNext() ? it.next() : null;
            List<String> preview = previewRecord != null ? previewRecord.toList() : List.of();
            List<Target> targets = getTargets();
            // The combo cells are rebuilt on every read, so their choices match the current
            // targets.
            fieldColumn.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<>() {
                @Override
                public String toString(Target t) {
                    return t != null ? t.toString() : "";
                }

                @Override
                public Target fromString(String s) {
                    return null;
                }
            }, FXCollections.observableArrayList(targets)));
            columnsTable.getItems().setAll(mapColumns(header, preview, targets));
        } catch (Exception e) {
            // Any read or parse error is only logged, and the table stays empty.
            log.log(Level.WARNING, "Can't read csv " + file, e);
        }
    }

    /** One descriptor per column; a column is mapped to the target of the same title, ignoring case. */
    public static List<ColumnImportDescriptor> mapColumns(List<String> header, List<String> preview, List<Target> targets) {
        List<ColumnImportDescriptor> result = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            // Header names are trimmed before matching, e.g. " Title " matches a field titled
            // title.
            String name = header.get(i).trim();
            // First match wins, so of two fields with the same title the earlier one in field
            // order is chosen; no match leaves the column unmapped.
            Target target = targets.stream().filter(t -> t.toString().equalsIgnoreCase(name)).findFirst().orElse(null);
            // A preview row shorter than the header gives empty previews for the extra columns.
            result.add(new ColumnImportDescriptor(i, name, i < preview.size() ? preview.get(i) : "", target));
        }
        return result;
    }

    private void optionParserOptions(ColumnImportDescriptor descriptor) {
        // With no row selected or no parser, the pane stays empty.
        fieldFormatterOptions.getChildren().clear();
        if (descriptor != null && descriptor.getParser() != null) {
            // The parser's node edits this row's options property, whose value a target change
            // resets.
            Node node = descriptor.getParser().createParserOptionsNode(descriptor.parserOptions, this);
            if (node != null) {
                fieldFormatterOptions.getChildren().add(node);
            }
        }
    }

    /** The mapped columns only. */
    public List<ColumnImportDescriptor> getDescriptors() {
        // Unmapped columns, whose template is null, are left out.
        return columnsTable.getItems().stream().filter(d -> d.templateProperty().get() != null).toList();
    }

    public int getBeginLine() {
        return beginLine.getValue();
    }

    /**
     * One CSV column: its index in the file, its header name, its preview value and the chosen
     * target; template and parserOptions are derived from the target.
     */
    public static class ColumnImportDescriptor {
        private final int column;
        private final SimpleStringProperty name, preview;
        private final SimpleObjectProperty<Target> target = new SimpleObjectProperty<>();
        private final SimpleObjectProperty<FieldTemplate> template = new SimpleObjectProperty<>();
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptions = new SimpleObjectProperty<>();

        public ColumnImportDescriptor(int column, String name, String preview, Target target) {
            this.column = column;
            this.name = new SimpleStringProperty(name);
            this.preview = new SimpleStringProperty(preview);
            // Registered before the initial set, so the constructor's target fills template and
            // options; a null target fires nothing and leaves both null.
            this.target.addListener((o, ov, nv) -> {
                template.set(nv != null ? nv.template() : null);
                // Any target change replaces the options with the new parser's defaults,
                // discarding edits made in the options pane.
                parserOptions.set(getParser() != null ? getParser().getDefaultParserOptions() : null);
            });
            this.target.set(target);
        }

        public int getColumn() {
            return column;
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        public SimpleStringProperty previewProperty() {
            return preview;
        }

        public SimpleObjectProperty<Target> targetProperty() {
            return target;
        }

        public SimpleObjectProperty<FieldTemplate> templateProperty() {
            return template;
        }

        public boolean isAttribute() {
            // True for a link field's attribute, whose owner is the link field.
            return target.get() != null && target.get().owner() != null;
        }

        public FieldTemplate getOwner() {
            return target.get() != null ? target.get().owner() : null;
        }

        public IFieldParser getParser() {
            FieldTemplate t = template.get();
            return t != null && t.getController() instanceof IImportedField f ? f.getFieldParser() : null;
        }

        public IFieldFormatter.IFieldFormatterOptions getParserOptions() {
            return parserOptions.get();
        }
    }
}
