/*
 * Table column bound to one field template of an Entry. It holds the field's colorize settings
 * and, for required fields, a ValidationSupport. Its static helpers let any TableCell reach these
 * through getTableColumn, so cells can register editor controls, check them and color labels. When
 * the column is another type, the helpers do nothing, isValid returns true and isColorize returns
 * false.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class FieldTableColumn<T> extends TableColumn<Entry, T> {
    private FieldTemplate template;
    private ValidationSupport validationSupport;
    private FieldValueColorize colorize;

    public FieldTableColumn(FieldTemplate template) {
        super(template.getTitle());
        this.template = template;
        this.colorize = template.getController().getFieldValueColorize(template);
        // Only required fields get validation support; for other fields every control counts as
        // valid.
        if (template.isRequired()) {
            validationSupport = new ValidationSupport();
        }
    }

    private void applyValidator(Control control, int rowIndex) {
        if (validationSupport != null) {
            // A reused editor control is registered only once, so repeated startEdit calls don't
            // add more validators.
            if (validationSupport.getRegisteredControls().contains(control)) {
                return;
            }

            if (template.isRequired()) {
                // The validator flags an empty control with a localized message.
                validationSupport.registerValidator(control, Validator.createEmptyValidator(CommonStrings.getString("field.validation.empty")));
            }
        }
    }

    private void applyColorize(Entry entry, Labeled labeled) {
        if (colorize.isEnabled()) {
            // The color comes from the row entry's own value for this field, found by template
            // UUID, and an entry without that field keeps the default look.
            EntryField field = entry.getField(template.getUuid());
            if (field != null) {
                colorize.setColor(field, labeled);
            }
        }
    }

    public FieldValueColorize getColorize() {
        return colorize;
    }

    public static boolean isColorize(TableCell cell) {
        return cell.getTableColumn() instanceof FieldTableColumn tableColumn && tableColumn.colorize.isEnabled();
    }

    public static void colorize(TableCell cell, Labeled labeled) {
        TableColumn column = cell.getTableColumn();
        Object rowItem = cell.getTableRow().getItem();
        // Both the column and the row item must be of the expected types, so a row without an
        // Entry is left uncolored.
        if (column instanceof FieldTableColumn tableColumn && rowItem instanceof Entry entry) {
            tableColumn.applyColorize(entry, labeled);
        }
    }

    private boolean isValid(Control control) {
        // Valid means the control has no validation message at all.
        return validationSupport != null ? !validationSupport.getHighestMessage(control).isPresent() : true;
    }

    public static void validator(TableCell cell, Control control) {
        TableColumn column = cell.getTableColumn();
        if (column instanceof FieldTableColumn) {
            ((FieldTableColumn)column).applyValidator(control, cell.getIndex());
        }
    }

    public static boolean isValid(TableCell cell, Control control) {
        TableColumn column = cell.getTableColumn();
        return column instanceof FieldTableColumn ? ((FieldTableColumn) column).isValid(control) : true;
    }

    public FieldTemplate getTemplate() {
        return template;
    }
}
