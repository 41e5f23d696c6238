/*
 * Builds lists of embedded objects for a field, either from a JSON array string or from script
 * values, and stores them through the field's controller, which must be an
 * EmbeddedObjectFieldController. Each object is created against the attribute templates the
 * controller derives from the field's template, then filled from a JSON object or a Rhino
 * NativeObject. Empty text and a null script value both store an empty list.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

public class EmbeddedFieldParser implements IFieldParser {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Null or empty text stores an empty list without attempting JSON parsing.
        List<FieldTemplate> attributes = ((EmbeddedObjectFieldController) field.getController()).getAttributeTemplates(field.getTemplate());
        ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, StringUtils.isEmpty(value) ? Collections.emptyList() : parseEmbeddedObjectsFromJson(value, attributes));
    }

    private List<EmbeddedObjectFieldController.EmbeddedObject> parseEmbeddedObjectsFromJson(String value, List<FieldTemplate> attributes) throws FieldParseException {
        List<EmbeddedObjectFieldController.EmbeddedObject> result = new ArrayList<>();
        try {
            // The value must be a JSON array of objects; for example, an array holding two objects
            // yields two embedded objects. If any element is not an object, getJSONObject throws,
            // so the whole value fails and nothing is saved.
            JSONArray array = new JSONArray(value.trim());
            for (int i = 0; i < array.length(); i++) {
                EmbeddedObjectFieldController.EmbeddedObject object = new EmbeddedObjectFieldController.EmbeddedObject(attributes);
                object.importJSON(array.getJSONObject(i));
                result.add(object);
            }
            return result;
        } catch (JSONException e) {
            throw new FieldParseException("Can't parse embedded object json: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        List list = ScriptUtils.toList(value);
        List<FieldTemplate> attributes = ((EmbeddedObjectFieldController) field.getController()).getAttributeTemplates(field.getTemplate());
        if(list != null) {
            List<EmbeddedObjectFieldController.EmbeddedObject> result = new ArrayList<>();
            // Elements that are not NativeObject are skipped without error, so a three-item list
            // holding one string saves two objects.
            for (Object obj : list){
                if(obj instanceof NativeObject){
                    EmbeddedObjectFieldController.EmbeddedObject object = new EmbeddedObjectFieldController.EmbeddedObject(attributes);
                    object.importJavaScript((NativeObject)obj);
                    result.add(object);
                }
            }
            ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, result);
        }else if(value instanceof NativeObject){
            EmbeddedObjectFieldController.EmbeddedObject object = new EmbeddedObjectFieldController.EmbeddedObject(attributes);
            object.importJavaScript((NativeObject)value);
            ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, Collections.singletonList(object));
        }else if(value == null){
            ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, Collections.emptyList());
        }
    }
}
