/*
 * Lets parsers and exporters share formatter-based options: getFieldFormatter names the formatter,
 * none by default, and both the default options and the editor node come from it. Both are null
 * when there is no formatter.
 */
package com.ixvara.mementofx.csv.formatters;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * Something (a parser or an exporter) whose work is tuned by the options of a field formatter.
 */
public interface IFormatted<T extends IFieldFormatter.IFieldFormatterOptions> {

    default IFieldFormatter getFieldFormatter() {
        return null;
    }

    @SuppressWarnings("unchecked")
    default T getDefaultParserOptions() {
        IFieldFormatter formatter = getFieldFormatter();
        // The unchecked cast relies on the formatter's options type matching T; a mismatch shows
        // up as a ClassCastException where the value is used.
        return formatter != null ? (T) formatter.getDefaultFormatterOptions() : null;
    }

    /**
     * The dialog controller is passed for context only; the node edits the given property.
     */
    default Node createParserOptionsNode(SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> options, Object dialogController) {
        IFieldFormatter formatter = getFieldFormatter();
        // The dialog controller is not passed on to the formatter.
        return formatter != null ? formatter.createOptionsNode(options) : null;
    }
}
