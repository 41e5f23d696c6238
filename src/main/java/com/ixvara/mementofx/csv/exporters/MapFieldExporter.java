/*
 * Exports a map field: each location is formatted by the controller's objects with the divider,
 * and the results are joined with the same divider.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.stream.Collectors;

/**
 * Writes latitude and longitude of each location, all parts joined by the divider, as MapFieldParser
 * reads them: "lat;lng;lat;lng".
 */
public class MapFieldExporter implements IFieldExporter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {
    @Override
    public String format(EntryField field, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) {
        // Null options fall back to the default divider of ManyValuesFieldFormatter.
        String divider = options != null ? options.divider : getDefaultParserOptions().divider;
        // Assumes the field's controller is a MapFieldController; a field with no locations gives
        // an empty string.
        return ((MapFieldController) field.getTemplate().getController()).getObjects(field).stream()
                .map(o -> o.getFormattedLatLng(divider)).collect(Collectors.joining(divider));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
