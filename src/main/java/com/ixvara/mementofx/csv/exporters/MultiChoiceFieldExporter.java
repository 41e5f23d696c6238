/*
 * Exports a multi-choice field as its controller's string values joined with a divider taken from
 * the options, or from ChoiceFieldFormatter's defaults when none are given.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

/**
 * Writes the titles of the selected items joined by the divider, the form ChoiceFieldParser reads.
 */
public class MultiChoiceFieldExporter implements IFieldExporter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) {
        String divider = options != null ? options.divider : getDefaultParserOptions().divider;
        // With the default "," and items Red and Blue, the cell is "Red,Blue"; with nothing
        // selected, it is empty.
        return String.join(divider, ((MultiChoiceFieldController) field.getTemplate().getController()).getStringValues(field));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ChoiceFieldFormatter();
    }
}
