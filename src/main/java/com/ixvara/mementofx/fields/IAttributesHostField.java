/*
 * Loads and saves a host field's attribute templates as JSON strings in its options and builds the
 * editor for them. getAttributeTemplates turns each stored string into an attribute template tied
 * to the host, and saveAttributeTemplates writes a list back as strings. createAttributesSetupNode
 * shows the stored list in a list editor and hands the full list to a saver after every change, so
 * a caller can pass it on to saveAttributeTemplates. Attribute property sheets go through
 * propertySheetCustomizer, which strips the properties that only library fields use.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.controllers.SimpleFieldTemplatesListController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.droidbase.utils.MyUUIDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;

import org.controlsfx.control.PropertySheet;

/**
 * A field type whose objects carry attributes: small fields defined in the host field's options
 * and kept per object (see AttributeSource).
 */
public interface IAttributesHostField {

    /**
     * Host fields are URI fields, so the options carry the URI fields' maximum count as well.
     */
    class AttributesHostFieldJsonOptions extends FieldControllerURIBase.URIBaseFieldJsonOptionsBase {
        /**
         * Each entry is one attribute template as JSON, and the list order is the attribute order.
         * Readers treat a null list as no attributes.
         */
        public List<String> attrJsonTemplates = new ArrayList<>();
    }

    List<FieldTemplate> getAttributeTemplates(FieldTemplate template);

    /**
     * Put between the host field's title and the attribute's title in a full attribute title.
     */
    default String getAttributeNameDelimiter() {
        return ":";
    }

    /**
     * Each string is built into an attribute with the host template and getAttributeNameDelimiter.
     * Strings whose type has no controller are dropped, so three stored strings with one unknown
     * type yield two templates.
     */
    default List<FieldTemplate> getAttributeTemplates(FieldTemplate template, AttributesHostFieldJsonOptions options) {
        if (options.attrJsonTemplates == null) {
            return new ArrayList<>();
        }
        return options.attrJsonTemplates.stream()
                .map(json -> (FieldTemplate) LinkToEntryFieldController.FieldAttributeTemplate.create(template, json, getAttributeNameDelimiter()))
                .filter(t -> t.getController() != null)
                .collect(Collectors.toList());
    }

    default void saveAttributeTemplates(AttributesHostFieldJsonOptions options, List<FieldTemplate> attributes) {
        // Replaces the whole list in list order; nothing is merged with earlier entries.
        options.attrJsonTemplates = attributes.stream().map(FieldTemplate::toJson).collect(Collectors.toList());
    }

    /**
     * Properties that mean nothing for an attribute (it is no library field).
     */
    default boolean removeAttributesProperties(PropertySheet.Item item) {
        // Keys are compared through FieldPropertyItem.extractKey, so only items with exactly these
        // keys are removed.
        return Set.of("unique", "readonly", "edit_in_list", "choice_field_auto_tabs", "colorize")
                .contains(FieldPropertyItem.extractKey(item));
    }

    /**
     * Changes the property sheet of an attribute being edited.
     */
    default void propertySheetCustomizer(PropertySheet propertySheet, FieldTemplate template) {
        propertySheet.getItems().removeIf(this::removeAttributesProperties);
    }

    /**
     * The editor of the attribute list; saver gets the whole list after each change.
     */
    default Node createAttributesSetupNode(FieldTemplate template, AttributesHostFieldJsonOptions options, Consumer<List<FieldTemplate>> saver) {
        FXMLLoaderHelper<SimpleFieldTemplatesListController> loader = new FXMLLoaderHelper<>("/views/simple_field_templates_list.fxml");
        // The controller is read right after loading, before init is called on it.
        SimpleFieldTemplatesListController controller = loader.getController();
        // The field types an attribute may have.
        String[] types = {"ft_string", "ft_int", "ft_real", "ft_money", "ft_str_list", "ft_multy_str_list", "ft_boolean",
                "ft_date", "ft_date_time", "ft_time_interval", "ft_rating", "ft_duration", "ft_phone", "ft_email", "ft_web"};
        // Each allowed type name is mapped to its controller. New attributes get a fresh UUID, an
        // empty title and the host's library UUID, and their property sheets go through
        // propertySheetCustomizer.
        controller.init(java.util.Arrays.stream(types).map(FieldControllerBase::getController).toArray(FieldControllerBase[]::new), t -> new FieldTemplate(MyUUIDGenerator.generate(), "", t, template.getLibUUID()),
                this::propertySheetCustomizer);
        // Each stored attribute is rebuilt from its JSON with FieldTemplate.create, so the list
        // holds objects made by that factory rather than the ones getAttributeTemplates returned.
        controller.getTemplateListView().getItems().setAll(getAttributeTemplates(template, options).stream()
                .map(t -> FieldTemplate.create(ModelUtils.gson, t.toJson())).collect(Collectors.toList()));
        // The listener is added after setAll, so filling the list does not call saver. Each later
        // change passes a new copy of the items, not the live list.
        controller.getTemplateListView().getItems().addListener((ListChangeListener<FieldTemplate>) c ->
                saver.accept(new ArrayList<>(controller.getTemplateListView().getItems())));
        return loader.getLayout();
    }
}
