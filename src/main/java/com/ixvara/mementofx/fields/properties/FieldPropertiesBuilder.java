/*
 * Collects ControlsFX PropertySheet items that describe a field template's settings and lays them
 * out in an Accordion. Each item pairs a localized key with a current value and a saver callback,
 * so editing a row in the sheet writes straight back to the FieldTemplate or to its controller's
 * JSON options. Field controllers fill a builder through the chained add methods and return
 * build(). setupAccordion then asks the controller for that list, shows it in a PropertySheet
 * pane, and appends extra panes for controllers that implement IFieldPropertiesEx, following their
 * nextFieldPropertiesEx chain.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.IFieldPropertiesEx;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class FieldPropertiesBuilder {

    private List<org.controlsfx.control.PropertySheet.Item> items = new ArrayList<>();

    /**
     * Wraps a current value and a setter in a FieldPropertyItem; the saver runs on every later
     * change of the row, not for the initial value.
     */
    public <T> FieldPropertiesBuilder add(final String key, final Class<T> clazz, final T value,
                                          final Consumer<T> saver) {
        FieldPropertyItem<T> item = new FieldPropertyItem<>(key, clazz, value, saver);
        items.add(item);
        return this;
    }

    public FieldPropertiesBuilder addHint(FieldTemplate template) {
        add("hint", String.class, template.getHint(), template::setHint);
        return this;
    }

    public FieldPropertiesBuilder addRequired(FieldTemplate template) {
        add("required", Boolean.class, template.isRequired(), template::setRequired);
        return this;
    }

    public FieldPropertiesBuilder addUnique(FieldTemplate template) {
        add("unique", Boolean.class, template.isUnique(), template::setUnique);
        return this;
    }

    public FieldPropertiesBuilder addReadonly(FieldTemplate template) {
        add("readonly", Boolean.class, template.isReadonly(), template::setReadonly);
        return this;
    }

    public FieldPropertiesBuilder addEditInList(FieldTemplate template) {
        // The template's controller must implement IFieldListEditable, otherwise the cast throws
        // ClassCastException; the flag is read and saved through the controller rather than on the
        // template itself.
        add("edit_in_list", Boolean.class, ((IFieldListEditable)template.getController()).isEditInList(template), b -> ((IFieldListEditable)template.getController()).saveEditInList(template, b));
        return this;
    }

    public FieldPropertiesBuilder addDescription(FieldTemplate template) {
        add(new FieldDescriptionPropertyItem("description",
                new FieldDescriptionPropertyItem.FieldDescription(template.getController().getJsonOptions(template)),
                newValue -> {
                    // Options are reloaded when the value changes, not captured at build time, and
                    // only the description and its position are overwritten, so other JSON options
                    // are kept as they are at save time.
                    FieldControllerBase.FieldJsonOptionBase options = template.getController().getJsonOptions(template);
                    options.description = newValue.description;
                    options.descriptionPos = newValue.descriptionPos;
                    template.getController().saveJsonOptions(template, options);
                }));
        return this;
    }

    public FieldPropertiesBuilder addColorize(FieldTemplate template) {
        add(new FieldColorizePropertyItem("colorize", template,
                template.getController().getFieldValueColorize(template, false),
                newValue -> {
                    FieldControllerBase.FieldJsonOptionBase options = template.getController().getJsonOptions(template);
                    // Same read-modify-save pattern as addDescription: only colorizeRules is
                    // replaced, with the new colorize value serialized by toJson.
                    options.colorizeRules = newValue.toJson();
                    template.getController().saveJsonOptions(template, options);
                }));
        return this;
    }

    public FieldPropertiesBuilder add(org.controlsfx.control.PropertySheet.Item item) {
        items.add(item);
        return this;
    }

    public List<org.controlsfx.control.PropertySheet.Item> build() {
        // Returns the builder's own list, not a copy, so items added to this builder afterwards
        // also appear in the returned list.
        return items;
    }

    public static void setupAccordion(FieldTemplate field, Accordion accordion, ILibraryFieldsGetter controller, Consumer<org.controlsfx.control.PropertySheet> customizer) {
        List<org.controlsfx.control.PropertySheet.Item> fieldProperties = field.getController().getFieldProperties(field, controller);
        org.controlsfx.control.PropertySheet propertySheet = new org.controlsfx.control.PropertySheet(FXCollections.observableArrayList(fieldProperties));
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // The customizer runs before the emptiness check, so it can add or remove items and
        // thereby decide whether the properties pane is shown at all.
        if (customizer != null) {
            customizer.accept(propertySheet);
        }

        if (propertySheet.getItems().size() > 0) {
            TitledPane fieldPropertiesPane = new TitledPane(CommonStrings.getString("field.properties"), new VBox(propertySheet));
            fieldPropertiesPane.setAnimated(false);
            accordion.getPanes().add(fieldPropertiesPane);
            accordion.setExpandedPane(fieldPropertiesPane);
        }

        // Extension panes come after the properties pane. An Accordion keeps only one expanded
        // pane, so an extension reporting isExpandedExNode takes over from the properties pane,
        // and a later one in the chain takes over from an earlier one.
        if (field.getController() instanceof IFieldPropertiesEx) {
            IFieldPropertiesEx propertiesEx = (IFieldPropertiesEx) field.getController();
            TitledPane propertiesExPane = addPropertiesExPane(field, accordion, controller, propertiesEx);
            if (propertiesEx.isExpandedExNode()) {
                accordion.setExpandedPane(propertiesExPane);
            }
            // Follows the linked chain until nextFieldPropertiesEx returns null, adding one pane
            // per element; the head of the chain was handled above.
            while (propertiesEx.nextFieldPropertiesEx() != null) {
                propertiesEx = propertiesEx.nextFieldPropertiesEx();
                addPropertiesExPane(field, accordion, controller, propertiesEx);
            }
        }
    }

    private static TitledPane addPropertiesExPane(FieldTemplate field, Accordion accordion, ILibraryFieldsGetter controller, IFieldPropertiesEx propertiesEx) {
        TitledPane fieldPropertiesExPane = new TitledPane(CommonStrings.getString(propertiesEx.getPropertiesExTitle()), propertiesEx.createPropertiesExNode(field, controller));
        fieldPropertiesExPane.setAnimated(false);
        accordion.getPanes().add(fieldPropertiesExPane);
        if (propertiesEx.isExpandedExNode()) {
            accordion.setExpandedPane(fieldPropertiesExPane);
        }
        return fieldPropertiesExPane;
    }
}
