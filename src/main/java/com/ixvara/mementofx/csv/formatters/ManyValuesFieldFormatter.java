/*
 * Holds the options for writing several values of a field into one cell, which are only a divider
 * string with ";" as the default, and builds the small editor row for them. The options property
 * passed in is the shared state: the editor replaces its value on every accepted edit rather than
 * changing the options in place. dividerNode takes a factory, so another formatter in this package
 * with a divider option can reuse the row while producing its own options type.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Several values of one field written in one cell, separated by a divider.
 */
public class ManyValuesFieldFormatter implements IFieldFormatter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    /**
     * Immutable, so a new divider always means a new options object in the property.
     */
    public static class ManyValuesFieldFormatterOptions implements IFieldFormatterOptions {
        public final String divider;

        public ManyValuesFieldFormatterOptions(String divider) {
            this.divider = divider;
        }
    }

    @Override
    public ManyValuesFieldFormatterOptions getDefaultFormatterOptions() {
        return new ManyValuesFieldFormatterOptions(";");
    }

    @Override
    public Node createOptionsNode(SimpleObjectProperty<IFieldFormatterOptions> options) {
        // The cast expects the property to hold this formatter's options at the time the node is
        // built; any other options type throws ClassCastException here.
        return dividerNode(options, ((ManyValuesFieldFormatterOptions) options.get()).divider,
                d -> new ManyValuesFieldFormatterOptions(d));
    }

    /**
     * Starts the field with the current divider; each non-empty keystroke runs the factory and
     * sets the result, so property listeners fire once per edit.
     */
    static Node dividerNode(SimpleObjectProperty<IFieldFormatterOptions> options, String divider,
                            java.util.function.Function<String, IFieldFormatterOptions> factory) {
        TextField field = new TextField(divider);
        field.setPrefColumnCount(4);
        // An empty divider would split every character apart, so it is not taken.
        field.textProperty().addListener((o, old, n) -> {
            if (n != null && !n.isEmpty()) options.set(factory.apply(n));
        });
        // The label text comes from the shared strings under "csv.divider", with 5 pixels between
        // label and field.
        HBox box = new HBox(5, new Label(CommonStrings.getString("csv.divider")), field);
        box.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return box;
    }
}
