package com.ixvara.mementofx.csv.formatters;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * Describes how one field type is written to and read from CSV text, and offers an editor for its
 * options.
 */
public interface IFieldFormatter<T extends IFieldFormatter.IFieldFormatterOptions> {

    interface IFieldFormatterOptions {
    }

    T getDefaultFormatterOptions();

    /**
     * The editor writes a new options object into the property on each change; null means no editor.
     */
    default Node createOptionsNode(SimpleObjectProperty<IFieldFormatterOptions> options) {
        return null;
    }
}
