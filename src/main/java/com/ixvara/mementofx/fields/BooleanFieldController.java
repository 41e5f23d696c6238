/*
 * Supplies everything the app needs for a yes/no field type: reading and writing its int content,
 * text and script values, sorting, card and table editors, a filter, an import parser, a property
 * sheet and a BOOLEAN shadow column. All reads go through getValue, so any content other than
 * exactly 1, including null, reads as no. All writes go through setValue, which only ever stores 1
 * or 0.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.BoolFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.BooleanFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.resources.CommonStrings;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

/**
 * Yes/no field, stored as int content 1 or 0. The template's int content is the default value.
 */
public class BooleanFieldController extends FieldControllerBase implements IImportedField {

    @Override
    public String getCode() {
        return "ft_boolean";
    }

    @Override
    public String getTitle() {
        return "field.type.boolean";
    }

    @Override
    public String getIconId() {
        return "mdi2c-checkbox-marked-outline";
    }

    public boolean getValue(EntryField field) {
        Integer i = field.getContent().getIntContent();
        // Null or any number other than 1, such as 2 or -1, reads as false.
        return i != null && i == 1;
    }

    public void setValue(EntryField field, boolean value) {
        field.getContent().setIntContent(value ? 1 : 0);
    }

    @Override
    public String getStringValue(EntryField field) {
        // Returns the localized text for the yes or no key.
        return CommonStrings.getString(getValue(field) ? "yes" : "no");
    }

    @Override
    public String getRawStringValue(EntryField field) {
        // Returns the unlocalized "true" or "false", so null content gives "false".
        return String.valueOf(getValue(field));
    }

    /**
     * An unchecked box still is a value, so only a missing value is empty.
     */
    @Override
    public boolean isEmptyValue(EntryField field) {
        // compare treats null as false, so empty fields and unchecked fields sort together even
        // though only null counts as empty here.
        return field.getContent().getIntContent() == null;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Ascending order puts false before true.
        return Boolean.compare(getValue(field1), getValue(field2));
    }

    @Override
    public Object getObjectValue(EntryField entryField) {
        // Returns a boxed Boolean, never null.
        return getValue(entryField);
    }

    @Override
    public Object getJavaScriptValue(EntryField entryField, Scriptable scriptable) {
        return getValue(entryField);
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        Integer def = template.getContent().getIntContent();
        // A template default of exactly 1 gives a checked box, and anything else gives 0. New
        // fields therefore never start with null content, and isEmptyValue is false for them.
        content.setIntContent(def != null && def == 1 ? 1 : 0);
        return content;
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        // New templates default to unchecked.
        content.setIntContent(0);
        return content;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        CheckBox checkBox = new CheckBox();
        // Shows the current value only. The field is written back in saveCardEdit.
        checkBox.setSelected(getValue(field));
        return checkBox;
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        setValue(field, ((CheckBox) editNode).isSelected());
    }

    /**
     * Accepts a Boolean, a number (non-zero is yes) or text parsed as on import.
     */
    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        boolean b;
        if (value instanceof Boolean) {
            b = (Boolean) value;
        } else if (value instanceof Number) {
            // The number is truncated first: 2.7 becomes 2 and gives true, while 0.5 becomes 0 and
            // gives false.
            b = ((Number) value).intValue() != 0;
        } else {
            // Only "true" in any case or "1" count as yes after trimming, so " TRUE " gives true,
            // while "yes" or "on" give false, and so does null.
            b = value != null && (value.toString().trim().equalsIgnoreCase("true") || value.toString().trim().equals("1"));
        }
        ((CheckBox) editNode).setSelected(b);
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> callback) {
        ((CheckBox) editNode).selectedProperty().addListener((o, ov, nv) -> callback.call(field));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new BoolFieldParser();
    }

    @Override
    public IFieldFilter getFilter() {
        return new BooleanFieldFilter();
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .add("defaultValue", Boolean.class, Integer.valueOf(1).equals(template.getContent().getIntContent()),
                        b -> template.getContent().setIntContent(b ? 1 : 0))
                .addReadonly(template)
                .addDescription(template)
                .addColorize(template)
                .build();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Boolean> column = new FieldTableColumn<>(field);
        // Reads the row entry's field by template UUID. The property is a fresh copy of the value
        // and is not bound to the entry.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getValue(param.getValue().getField(field.getUuid()))));
        column.setCellFactory(param -> new BooleanTableCell());
        // Boolean.TRUE.equals makes a null committed value store as 0.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> setValue(inst, Boolean.TRUE.equals(v))));
        return column;
    }

    /**
     * A checkbox cell; clicking it commits the new value as an edit.
     */
    private static class BooleanTableCell extends TableCell<Entry, Boolean> {
        private final CheckBox checkBox = new CheckBox();

        BooleanTableCell() {
            checkBox.setOnAction(e -> {
                // Skips clicks while the cell is not attached to a table or row.
                if (getTableView() != null && getTableRow() != null) {
                    // Puts the table into edit mode on this cell first, because commitEdit has no
                    // effect unless the cell is editing. The commit then reaches the column's
                    // OnEditCommit handler.
                    getTableView().edit(getIndex(), getTableColumn());
                    commitEdit(checkBox.isSelected());
                }
            });
        }

        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // The cell shows no text, because the checkbox graphic carries the value.
            setText(null);
            // Empty rows and null values show no checkbox at all.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                checkBox.setSelected(item);
                setGraphic(checkBox);
            }
        }
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        return "BOOLEAN";
    }

    @Override
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        // Stores an SQL boolean, and null content is stored as false.
        update.setBoolean(columnIndex, getValue(instance));
    }

    /**
     * SQL results give booleans or numbers; text goes through the import parser.
     */
    @Override
    public void parseSQLValue(EntryField instance, Object value) throws IFieldParser.FieldParseException {
        if (value instanceof Boolean || value instanceof Number) {
            // Any non-zero number counts as true, for example 5. Other types go to the inherited
            // parsing.
            setValue(instance, value instanceof Boolean ? (Boolean) value : ((Number) value).intValue() != 0);
        } else {
            super.parseSQLValue(instance, value);
        }
    }
}
