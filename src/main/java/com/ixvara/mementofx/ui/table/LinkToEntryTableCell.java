/*
 * Hands the name converter, opener and creator straight to the base object cell and adds no
 * behavior or icon of its own.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;
import java.util.function.Function;

import javafx.util.StringConverter;

/**
 * Cell listing the entries a field links to; a click opens one, new links are picked through the
 * creator.
 */
public class LinkToEntryTableCell<E extends Entry> extends ObjectsTableCell<E, Entry> {

    public LinkToEntryTableCell(StringConverter<Entry> nameConverter, IObjectOpener<E, Entry> opener,
                                Function<ObjectsTableCell<E, Entry>, List<Entry>> objectCreator) {
        super(nameConverter, opener, objectCreator);
    }
}
