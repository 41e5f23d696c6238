/*
 * Shows file URIs through the given name converter, leaves opening and adding to the opener and
 * creator passed to the base cell, and gives each file a file icon.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javafx.util.StringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Cell listing a field's files, each opened by a click; files are added through the creator.
 */
public class FileTableCell<E extends Entry> extends ObjectsTableCell<E, URI> {

    public FileTableCell(StringConverter<URI> fileNameConverter, IObjectOpener<E, URI> fileOpener, Function<ObjectsTableCell<E, URI>, List<URI>> objectCreator) {
        super(fileNameConverter, fileOpener, objectCreator);
    }

    @Override
    protected javafx.scene.Node createObjectNodeGraphics(E row, URI obj) {
        return new FontIcon("fth-file");
    }
}
