/*
 * Builds and keeps the attribute field values for each object of a host field. call returns an
 * object's list: the kept list from attributesMap when there is one, otherwise defaults overlaid
 * with the stored values at the object's position, kept when editable. addDefaultAttributes seeds
 * lists for newly added objects. createAttributes walks a final object order and produces the
 * position-keyed values to store, so edits made to the lists returned by call end up there.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Callback;

/**
 * The attribute values of the objects held by a host field (links to entries, embedded objects).
 * Stored values are keyed by the object's position in the field (see RelationAttributes); values
 * read or edited here are kept per object in attributesMap until createAttributes stores them.
 */
public class AttributeSource implements Callback<AttributeSource.IAttributesHostObject, List<EntryField>> {

    /**
     * An object that can carry attribute values: a linked entry or an embedded object.
     */
    public interface IAttributesHostObject {
    }

    /**
     * Keyed by the host objects' equals and hashCode, so objects that compare equal share one
     * list. The map is public, so callers may put lists in directly, and the list-only constructor
     * depends on that.
     */
    public final Map<IAttributesHostObject, List<EntryField>> attributesMap = new HashMap<>();

    private final List<FieldTemplate> templates;
    private final List<? extends IAttributesHostObject> objects;
    private final LinkToEntryFieldController.RelationAttributes stored;
    private final boolean editable;

    /**
     * Attributes of the objects of a field, read from the field's stored attributes. When
     * editable, the values built for an object are kept so that later edits stay with it.
     */
    public AttributeSource(EntryField field, List<? extends IAttributesHostObject> objects, boolean editable) {
        // The field's controller must implement IAttributesHostField, or this cast throws
        // ClassCastException. The attribute below must be a RelationAttributes; a null attribute
        // passes the cast and makes load skip stored values.
        this.templates = ((IAttributesHostField) field.getController()).getAttributeTemplates(field.getTemplate());
        this.objects = objects;
        this.stored = (LinkToEntryFieldController.RelationAttributes) field.getAttribute();
        this.editable = editable;
    }

    /**
     * A source with no stored values, filled through attributesMap.
     */
    public AttributeSource(List<FieldTemplate> templates) {
        this.templates = templates;
        // With no objects, indexOf always returns -1, so every list starts from defaults. Because
        // editable is true, every list built is kept.
        this.objects = Collections.emptyList();
        this.stored = null;
        this.editable = true;
    }

    /**
     * True when the host field defines at least one attribute template.
     */
    public boolean isHaveAttributes() {
        return !templates.isEmpty();
    }

    @Override
    public List<EntryField> call(IAttributesHostObject object) {
        List<EntryField> fields = attributesMap.get(object);
        if (fields == null) {
            // An object that is not among the constructor's objects gets index -1 and so only
            // default values.
            fields = load(indexOf(object));
            if (editable) {
                // Keeping the list is what lets edits made to the returned fields survive until
                // createAttributes. When the source is not editable, every call builds a new list,
                // so changes made to that list are lost.
                attributesMap.put(object, fields);
            }
        }
        return fields;
    }

    private int indexOf(IAttributesHostObject object) {
        // The identity search runs first so that, among objects that are equal, the exact
        // instance's position is used. For example, with two links to the same entry at positions
        // 0 and 2, the second instance finds 2. The equals-based indexOf is the fallback and gives
        // -1 when the object is absent.
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                return i;
            }
        }
        return objects.indexOf(object);
    }

    private List<EntryField> load(int index) {
        return templates.stream().map(t -> {
            EntryField f = EntryField.createDefault(t);
            // Overlays the stored value for this position and template, passing the default
            // content as the third argument. Index -1 or no stored attributes leave the default
            // content as it is.
            if (stored != null && index >= 0) f.replaceContent(stored.getAttributeContent(index, t, f.getContent()));
            return f;
        }).collect(Collectors.toList());
    }

    private List<EntryField> createDefaults() {
        return templates.stream().map(EntryField::createDefault).collect(Collectors.toList());
    }

    /**
     * Newly added objects start with the default attribute values.
     */
    public void addDefaultAttributes(IAttributesHostObject object) {
        // Replaces any list already kept for the object, discarding its values.
        attributesMap.put(object, createDefaults());
    }

    public void addDefaultAttributes(Collection<? extends IAttributesHostObject> objects) {
        objects.forEach(this::addDefaultAttributes);
    }

    /**
     * The values to store for the objects in this order (keyed by position).
     */
    public LinkToEntryFieldController.RelationAttributes createAttributes(List<? extends IAttributesHostObject> objects) {
        LinkToEntryFieldController.RelationAttributes attributes = new LinkToEntryFieldController.RelationAttributes();
        // Positions are numbered 0 to n-1 in the order given here. call loads an object that has
        // no kept list by its position in the constructor's objects, so a reorder carries values
        // along. For example, if stored values belong to [A, B] and this method is called with [B,
        // A] and nothing edited, B's stored index-1 values are written at 0.
        List<IAttributesHostObject> list = new ArrayList<>(objects);
        for (int i = 0; i < list.size(); i++) {
            for (EntryField f : call(list.get(i))) {
                // Each value is keyed by position and template UUID.
                attributes.put(i, f.getTemplate().getUuid(), f.getContent());
            }
        }
        return attributes;
    }
}
