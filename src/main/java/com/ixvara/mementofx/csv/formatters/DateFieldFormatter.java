/*
 * Defines the CSV options for date and time fields, a single DateTimeFormatter pattern, whose
 * default depends on the date and time flags, and builds a text field that edits that pattern.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Dates and times as text in a DateTimeFormatter pattern.
 */
public class DateFieldFormatter implements IFieldFormatter<DateFieldFormatter.DateFieldFormatterOptions> {

    public static class DateFieldFormatterOptions implements IFieldFormatterOptions {
        public final String format;

        public DateFieldFormatterOptions(String format) {
            this.format = format;
        }
    }

    private final boolean date;
    private final boolean time;

    /**
     * The flags say whether the default pattern holds a date part, a time part or both.
     */
    public DateFieldFormatter(boolean date, boolean time) {
        this.date = date;
        this.time = time;
    }

    @Override
    public DateFieldFormatterOptions getDefaultFormatterOptions() {
        // Both flags give "yyyy-MM-dd HH:mm", time only gives "HH:mm", and every other case,
        // including both flags false, gives "yyyy-MM-dd".
        String format = date && time ? "yyyy-MM-dd HH:mm" : time ? "HH:mm" : "yyyy-MM-dd";
        return new DateFieldFormatterOptions(format);
    }

    @Override
    public Node createOptionsNode(SimpleObjectProperty<IFieldFormatterOptions> options) {
        // Assumes the property holds DateFieldFormatterOptions.
        TextField pattern = new TextField(((DateFieldFormatterOptions) options.get()).format);
        // Only a pattern the formatter accepts replaces the options.
        pattern.textProperty().addListener((o, old, n) -> {
            try {
                DateTimeFormatter.ofPattern(n);
                options.set(new DateFieldFormatterOptions(n));
                pattern.setStyle(null);
            } catch (IllegalArgumentException e) {
                // Red text marks a rejected pattern while the property keeps the last accepted
                // one; a pattern accepted here can still fail later when formatting a value that
                // lacks a requested part.
                pattern.setStyle("-fx-text-fill: red;");
            }
        });
        HBox box = new HBox(5, new Label(CommonStrings.getString("csv.date_format")), pattern);
        box.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return box;
    }
}
