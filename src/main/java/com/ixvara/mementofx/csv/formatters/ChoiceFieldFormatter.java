/*
 * Defines the CSV options for choice fields, a divider and whether unknown titles become new
 * items, and builds an editor for them. Each control writes a whole new options object into the
 * shared property, copying the other setting from the property's current value so that neither
 * control undoes the other's change.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * Choice items are written by title, several titles separated by a divider.
 */
public class ChoiceFieldFormatter implements IFieldFormatter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {

    public static class ChoiceFieldFormatterOptions implements IFieldFormatterOptions {
        public final String divider;
        /**
         * When set, a title that matches no item becomes a new item of the field.
         */
        public final boolean addNewItems;

        public ChoiceFieldFormatterOptions(String divider, boolean addNewItems) {
            this.divider = divider;
            this.addNewItems = addNewItems;
        }
    }

    @Override
    public ChoiceFieldFormatterOptions getDefaultFormatterOptions() {
        // The default is a comma divider, with unknown titles not added.
        return new ChoiceFieldFormatterOptions(",", false);
    }

    @Override
    public Node createOptionsNode(SimpleObjectProperty<IFieldFormatterOptions> options) {
        ChoiceFieldFormatterOptions current = (ChoiceFieldFormatterOptions) options.get();
        CheckBox addNew = new CheckBox(CommonStrings.getString("csv.add_new_items"));
        addNew.setSelected(current.addNewItems);
        // Reads the property at the moment of the change, not the current value captured when the
        // editor was built, so an earlier divider edit is kept.
        addNew.selectedProperty().addListener((o, old, n) -> options.set(
                new ChoiceFieldFormatterOptions(((ChoiceFieldFormatterOptions) options.get()).divider, n)));
        // The function passed here turns a new divider string into options while keeping the
        // add-new setting.
        Node divider = ManyValuesFieldFormatter.dividerNode(options, current.divider,
                d -> new ChoiceFieldFormatterOptions(d, ((ChoiceFieldFormatterOptions) options.get()).addNewItems));
        return new VBox(5, divider, addNew);
    }
}
