/*
 * Builds the CSV export dialog's column list from a preview entry and hands it to the export as
 * options. Each visible field of the entry becomes one ColumnExportDescriptor row, and a
 * link-to-entry field adds one more row per attribute template. Each row holds an editable CSV
 * column name, formatter options and a preview string that is bound to the chosen exporter's
 * output. The table, the selection listener and getExportOptions all work on the same
 * exportDescriptors list. Choosing a row puts that row's exporter options node into the options
 * panel.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

public class CSVExportDialogController extends CSVDialogControllerBase {
  public TableColumn<ColumnExportDescriptor, FieldTemplate> fieldColumn;
  public TableColumn csvColumn;
  public TableColumn previewColumn;
  public TableView<ColumnExportDescriptor> fieldsTable;

  /**
   * This one list is the table's items, is filled by setPreviewEntry and is passed to
   * getExportOptions, so edits made in the table reach the export.
   */
  private ObservableList<ColumnExportDescriptor> exportDescriptors = FXCollections.observableArrayList();

  public CSVExportDialog.ExportOptions getExportOptions() {
    return new CSVExportDialog.ExportOptions(getCurrentCSVFormat(), file, exportDescriptors);
  }


  @Override
  public void initialize(URL location, ResourceBundle resources) {
    super.initialize(location, resources);
    // PropertyValueFactory("column") finds columnProperty(), and since that value is writable, a
    // committed text edit writes the new name back to the descriptor.
    csvColumn.setCellValueFactory(new PropertyValueFactory("column"));
    csvColumn.setCellFactory(TextFieldTableCell.forTableColumn());
    //noinspection unchecked
    fieldColumn.setCellValueFactory(new PropertyValueFactory("template"));
    //noinspection unchecked
    fieldColumn.setCellFactory(TextFieldTableCell.forTableColumn(FieldTemplate.stringConverter));
    // The preview cells show the descriptor's bound preview string, so they refresh by themselves
    // when the formatter options change.
    previewColumn.setCellValueFactory(new PropertyValueFactory("preview"));
    fieldsTable.setItems(exportDescriptors);

// Options of exporter fields
    fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> optionFieldFormatterOptions(newValue));
  }


  public void setPreviewEntry(Entry previewEntry) {
    // Rows follow the fields' natural sort order, and a link field's attribute rows come straight
    // after its own row.
    previewEntry.getFields().stream().filter(f -> getLam().isFieldVisible(f)).sorted().forEach(f -> {
      exportDescriptors.add(new ColumnExportDescriptor(f));
      if (f.getController() instanceof LinkToEntryFieldController) {
        LinkToEntryFieldController ctl = (LinkToEntryFieldController) f.getController();
        ctl.getAttributeTemplates(f.getTemplate()).forEach(a -> {
          exportDescriptors.add(new ColumnExportDescriptor(f, a));
        });
      }
    });
    // Renaming runs once every row is in the list, so all repeated titles are seen.
    makeColumnUnique(exportDescriptors);
  }

  private void optionFieldFormatterOptions(ColumnExportDescriptor descriptor) {
    // The panel is cleared first so the previous row's options never stay; with no selection
    // (null) it stays empty.
    fieldFormatterOptions.getChildren().clear();
    if (descriptor != null) {
      Node node = descriptor.getExporter().createParserOptionsNode(descriptor.formatterOptions, this);
      if (node != null) {
        fieldFormatterOptions.getChildren().add(node);
      }
    }
  }

  /**
   * Counts each name in list order and suffixes every later repeat, e.g. A, A, B, A becomes A,
   * A_2, B, A_3.
   */
  public static void makeColumnUnique(List<ColumnExportDescriptor> descriptors) {
    Map<String, Integer> columnCount = new HashMap<>();
    for(ColumnExportDescriptor descriptor : descriptors) {
      String originalColumn = descriptor.column.get();
      if (columnCount.containsKey(originalColumn)) {
        int count = columnCount.get(originalColumn) + 1;
        columnCount.put(originalColumn, count);
        descriptor.column.set(originalColumn + "_" + count);
      } else {
        columnCount.put(originalColumn, 1);
      }
    }
  }

  @Override
  protected Predicate<FieldTemplate> filterField() {
    // Uses the same getLam() visibility rule that setPreviewEntry applies to rows.
    return t -> getLam().isFieldVisible(t);
  }

  public static class ColumnExportDescriptor {
    private final SimpleStringProperty column;
    private final SimpleObjectProperty<FieldTemplate> template;
    private final SimpleObjectProperty<EntryField> field;
    private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptions;
    private final SimpleStringProperty preview = new SimpleStringProperty();
    private final FieldTemplate attr;


    public ColumnExportDescriptor(EntryField field) {
      template = new SimpleObjectProperty<>(field.getTemplate());
      this.field = new SimpleObjectProperty<>(field);

      column = new SimpleStringProperty(field.getTemplate().getTitle());
      // attr has not been assigned at this point, so getExporter reads it as null and picks the
      // field template's exporter.
      formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());
      // The preview is recomputed when formatterOptions or field change, and an empty field value
      // gives "".
      preview.bind(Bindings.createStringBinding(
          () -> this.field.get().isEmptyValue() ? "" : getExporter().format(this.field.get(), formatterOptions.get()),
          formatterOptions, this.field));

      attr = null;
    }

    public ColumnExportDescriptor(EntryField field, FieldTemplate attr) {
      template = new SimpleObjectProperty<>(field.getTemplate());
      this.field = new SimpleObjectProperty<>(field);

      // Attribute rows are named "field title:attribute title" before makeColumnUnique runs.
      column = new SimpleStringProperty(field.getTemplate().getTitle() + ":" + attr.getTitle());
      // attr must be set before the next line, or getExporter would use the field's exporter
      // instead of the attribute's.
      this.attr = attr;
      formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());
      preview.bind(Bindings.createStringBinding(
        () -> {
          if (this.field.get().isEmptyValue()) return "";

          // Each linked attribute value is formatted, empty ones as "", then joined with commas,
          // e.g. three links with an empty middle one give "x,,z".
          return ((LinkToEntryFieldController) field.getController()).getAttributeFields(this.field.get(), attr)
            .stream().map(a -> a.isEmptyValue() ? "" : getExporter().format(a, formatterOptions.get())).collect(Collectors.joining(","));
        },
        formatterOptions, this.field));
    }

    private IFieldExporter getExporter() {
      // Attribute rows use the attribute template's exporter, and plain rows use the field
      // template's exporter.
      return attr != null ? attr.getController().getExporter() :
          template.get().getController().getExporter();
    }

    //getter's for table columns
    public SimpleObjectProperty<FieldTemplate> templateProperty() {
      return template;
    }

    public SimpleStringProperty previewProperty() {
      return preview;
    }

    public SimpleStringProperty columnProperty() {
      return column;
    }

    public boolean isAttr() {
      return attr != null;
    }

    public FieldTemplate getAttr() {
      return attr;
    }

    public IFieldFormatter.IFieldFormatterOptions getFormatterOptions() {
      return formatterOptions.get();
    }

    public SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptionsProperty() {
      return formatterOptions;
    }
  }

}
