/*
 * Exports a user field as the usernames of its controller's user objects, joined with the divider
 * from the options or from ManyValuesFieldFormatter's defaults.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Writes the usernames joined by the divider, as UserFieldParser reads them.
 */
public class UserFieldExporter implements IFieldExporter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) {
        String divider = options != null ? options.divider : getDefaultParserOptions().divider;
        return ((UserFieldController) field.getTemplate().getController()).getObjects(field).stream()
                .map(UserFieldController.UserObject::getUsername).filter(Objects::nonNull)
                .collect(Collectors.joining(divider));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
