/*
 * Converts script geolocations or divider-separated text into a list of map objects and passes it
 * to a saver callback supplied by the caller. For a script JSGeolocations value, the chain is
 * walked through next(). A null value saves an empty list, and any other value is parsed as text,
 * read as alternating latitude and longitude parts.
 */
package com.ixvara.mementofx.csv.parsers;

import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public class MapFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions>  {

    private final BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver;

    public MapFieldParser(BiConsumer<EntryField, List<MapFieldController.MapObject>> itemsSaver) {
        this.itemsSaver = itemsSaver;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        if(value instanceof JSGeolocations){
            List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
            // Each link of the chain becomes one map object that holds its coordinates and
            // address.
            for (JSGeolocations location = (JSGeolocations) value; location != null; location = location.next()) {
                mapObjects.add(new MapFieldController.MapObject(new LatLong(location.lat().doubleValue(), location.lng().doubleValue()), location.address()));
            }
            itemsSaver.accept(field, mapObjects);
        }else if(value == null) {
            itemsSaver.accept(field, Collections.emptyList());
        }else{
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String value, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) throws FieldParseException {
        List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
        // String.split treats the divider as a regular expression, and the options must be
        // non-null here because the divider is read directly.
        String[] parts = value.split(options.divider);
        int i = 0;
        // Parts are consumed in pairs, so "1;2;3;4;5" with divider ";" gives two objects, (1,2)
        // and (3,4), and the trailing 5 is ignored.
        while (i < parts.length && i + 1 < parts.length){
            try {
                // Each pair is rejoined with a comma so that fromLatLng can read it with a fixed
                // "," separator. The first failure aborts the parse, and nothing is saved.
                mapObjects.add(MapFieldController.MapObject.fromLatLng(parts[i] + "," + parts[i + 1], ","));
                i += 2;
            }catch (Exception e){
                throw new FieldParseException("Can't parse location: " + e.getLocalizedMessage(), e);
            }
        }
        itemsSaver.accept(field, mapObjects);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ManyValuesFieldFormatter();
    }
}
