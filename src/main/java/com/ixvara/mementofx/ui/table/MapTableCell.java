/*
 * Shows places through the given name converter, leaves opening and adding to the opener and
 * creator passed to the base cell, and gives each place a map-pin icon.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;
import java.util.function.Function;

import javafx.util.StringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Cell listing a field's places; a click shows the place, new places come from the creator.
 */
public class MapTableCell<E extends Entry> extends ObjectsTableCell<E, MapFieldController.MapObject> {

    public MapTableCell(StringConverter<MapFieldController.MapObject> nameConverter, IObjectOpener<E, MapFieldController.MapObject> opener,
                        Function<ObjectsTableCell<E, MapFieldController.MapObject>, List<MapFieldController.MapObject>> objectCreator) {
        super(nameConverter, opener, objectCreator);
    }

    @Override
    protected javafx.scene.Node createObjectNodeGraphics(E row, MapFieldController.MapObject obj) {
        return new FontIcon("fth-map-pin");
    }
}
