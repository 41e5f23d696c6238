/*
 * Accumulates a tree of picker items. Top-level items go into result, and the overloads taking a
 * parent item add to that parent's children instead. Every item, at any depth, gets the next
 * number from one counter, so ids are unique within one builder and follow creation order. field
 * also adds an attributes folder for embedded-object, dynamic-list, map and contact fields, whose
 * entries extend the field's own expression.
 */
package com.ixvara.mementofx.automation.picker;

import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ContactFieldController;
import com.ixvara.mementofx.fields.DynamicListFieldController;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoBlockValuesBuilder {
    /**
     * Holds only top-level items. Nested items are reachable solely through their parents'
     * children.
     */
    List<AutoBlockValueField.AutoBlockValueItem> result = new ArrayList<>();
    /**
     * incrementAndGet means the first item gets id 1.
     */
    AtomicInteger counter = new AtomicInteger(0);

    public AutoBlockValueField.AutoBlockValueItem folder(String title) {
        var folder = AutoBlockValueField.AutoBlockValueItem.folder(counter.incrementAndGet(), title);
        result.add(folder);
        return folder;
    }

    public AutoBlockValueField.AutoBlockValueItem folder(String title, List<AutoBlockValueField.AutoBlockValueItem> children) {
        var folder = AutoBlockValueField.AutoBlockValueItem.folder(counter.incrementAndGet(), title);
        folder.getChildren().addAll(children);
        result.add(folder);
        return folder;
    }

    /**
     * The nested folder goes under parent only and is not added to result.
     */
    public AutoBlockValueField.AutoBlockValueItem folder(AutoBlockValueField.AutoBlockValueItem parent, String title) {
        var item = AutoBlockValueField.AutoBlockValueItem.folder(counter.incrementAndGet(), title);
        parent.getChildren().add(item);
        return item;
    }

    public AutoBlockValueField.AutoBlockValueItem value(String title, String expression) {
        var item = AutoBlockValueField.AutoBlockValueItem.value(counter.incrementAndGet(), title, expression);
        result.add(item);
        return item;
    }

    public AutoBlockValueField.AutoBlockValueItem variable(String title, String expression) {
        var item = AutoBlockValueField.AutoBlockValueItem.variable(counter.incrementAndGet(), title, expression);
        result.add(item);
        return item;
    }

    /**
     * Made from a title alone, with no separate expression, unlike the top-level overload.
     */
    public AutoBlockValueField.AutoBlockValueItem variable(AutoBlockValueField.AutoBlockValueItem folder, String title) {
        var item = AutoBlockValueField.AutoBlockValueItem.variable(counter.incrementAndGet(), title);
        folder.getChildren().add(item);
        return item;
    }

    public AutoBlockValueField.AutoBlockValueItem value(AutoBlockValueField.AutoBlockValueItem folder, String title, String expression) {
        var item = AutoBlockValueField.AutoBlockValueItem.value(counter.incrementAndGet(), title, expression);
        folder.getChildren().add(item);
        return item;
    }

    public AutoBlockValueField.AutoBlockValueItem field(AutoBlockValueField.AutoBlockValueItem folder, FieldTemplate template) {
        return field(folder, template, null);
    }


    /**
     * Removes the last character of the field's expression and appends "." plus attrExpression
     * plus "}". For example, "{loc}" with "lat" gives "{loc.lat}".
     */
    public void fieldAttr(AutoBlockValueField.AutoBlockValueItem folder, AutoBlockValueField.AutoBlockValueItem field, String attrTitle, String attrExpression) {
        value(folder, attrTitle, field.getExpression().substring(0, field.getExpression().length() - 1) + "." + attrExpression + "}");
    }

    /**
     * prefix is passed on to the item's factory and is null when called through the two-argument
     * overload.
     */
    public AutoBlockValueField.AutoBlockValueItem field(AutoBlockValueField.AutoBlockValueItem folder, FieldTemplate template, String prefix) {
        var item = AutoBlockValueField.AutoBlockValueItem.field(counter.incrementAndGet(), template, prefix);
        folder.getChildren().add(item);

        // Attribute folders are added to folder as siblings of the field item, not beneath it. The
        // four checks are separate ifs, so a controller matching several types would get several
        // folders.
        if (template.getController() instanceof EmbeddedObjectFieldController embCtr) {
            var attributes = folder(folder, template.getTitle() + " " + CommonStrings.getString("attributes").toLowerCase());
            // For embedded objects, each attribute's title serves as both the label and the
            // expression part.
            embCtr.getAttributeTemplates(template).forEach((attribute) -> {
                fieldAttr(attributes, item, attribute.getTitle(), attribute.getTitle());
            });
        }

        if (template.getController() instanceof DynamicListFieldController) {
            var attributes = folder(folder, template.getTitle() + " " + CommonStrings.getString("attributes").toLowerCase());
            fieldAttr(attributes, item, CommonStrings.getString("charts.pie.value"), "value");
            fieldAttr(attributes, item, CommonStrings.getString("depends.master.checked"), "checked");
        }

        if (template.getController() instanceof MapFieldController) {
            var attributes = folder(folder, template.getTitle() + " " + CommonStrings.getString("attributes").toLowerCase());
            fieldAttr(attributes, item, CommonStrings.getString("address"), "address");
            fieldAttr(attributes, item, CommonStrings.getString("latitude"), "lat");
            fieldAttr(attributes, item, CommonStrings.getString("longitude"), "lng");
        }

        if (template.getController() instanceof ContactFieldController) {
            var attributes = folder(folder, template.getTitle() + " " + CommonStrings.getString("attributes").toLowerCase());
            fieldAttr(attributes, item, CommonStrings.getString("contact.full_name"), "fullName");
            fieldAttr(attributes, item, CommonStrings.getString("field.type.phone"), "phone");
            fieldAttr(attributes, item, CommonStrings.getString("register.email"), "email");
        }
        return item;
    }

    /**
     * Returns the live list, so items added afterwards still appear in it.
     */
    public List<AutoBlockValueField.AutoBlockValueItem> buildValues() {
        return result;
    }
}
