/*
 * Base of the report templates a library keeps: each holds an id, an observable title and a
 * favourite flag, and builds both a settings node for editing and a report of entries. Subclasses
 * add their settings to toJson and parseJson, calling super first. fromJson rebuilds the concrete
 * class from its stored name through its no-argument constructor and then lets parseJson fill it
 * in. createDataSource turns entries into rows keyed by field names, and subclass reports must use
 * those names for their fields.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.json.JSONObject;

/**
 * A report template of a library: its title, whether it is a favourite, how it is configured and
 * how it builds a report of entries. Stored as JSON with its class name.
 */
public abstract class ReportTemplateBase implements ITitledObject {
    /**
     * Each instance gets a new random id; parseJson overwrites it with the stored one, so a
     * template keeps its identity across saves and copies.
     */
    private String id = UUID.randomUUID().toString();
    private final SimpleStringProperty title = new SimpleStringProperty();
    private final SimpleBooleanProperty favorites = new SimpleBooleanProperty();

    public ReportTemplateBase() {
    }

    public ReportTemplateBase(String title, boolean favorites) {
        this.title.set(title);
        this.favorites.set(favorites);
    }

    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title.get();
    }

    public SimpleStringProperty titleProperty() {
        return title;
    }

    public boolean isFavorites() {
        return favorites.get();
    }

    public SimpleBooleanProperty favoritesProperty() {
        return favorites;
    }

    public abstract Node createReportConfigNode(LocalLibrary library, Scene scene);

    public abstract JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries);

    /**
     * The fields the data source provides, in report order.
     */
    public abstract Stream<FieldTemplate> getReportFieldStream(LocalLibrary library);

    public abstract String getIconId();

    public JSONObject toJson() {
        // The class name lets fromJson pick the subclass when reading back.
        return new JSONObject().put("class", getClass().getName()).put("id", id)
                .put("title", getTitle()).put("favorites", isFavorites());
    }

    protected void parseJson(JSONObject json) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        // Without a stored id, the random one from construction is kept.
        id = json.optString("id", id);
        title.set(json.optString("title", ""));
        favorites.set(json.optBoolean("favorites"));
    }

    public static ReportTemplateBase fromJson(JSONObject json) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        try {
            // Any reflection failure, including an unknown class name or a missing no-argument
            // constructor, is rethrown as InstantiationException; a class that is not a
            // ReportTemplateBase fails the cast instead.
            ReportTemplateBase template = (ReportTemplateBase) Class.forName(json.getString("class")).getDeclaredConstructor().newInstance();
            template.parseJson(json);
            return template;
        } catch (ReflectiveOperationException e) {
            throw new InstantiationException(e.toString());
        }
    }

    /**
     * The data source field of a library field: "f" and the field number.
     */
    public static String fieldName(FieldTemplate template) {
        // For example, field number 3 gives "f3".
        return "f" + template.getNumber();
    }

    /**
     * One row per entry. Each field's value, made by its report formatter, is given both under
     * fieldName(template) and under the field title, the name a report design file uses.
     */
    public JRDataSource createDataSource(List<FieldTemplate> fields, List<Entry> entries) {
        List<Map<String, ?>> rows = new ArrayList<>();
        for (Entry entry : entries) {
            rows.add(createRow(fields, entry));
        }
        return new JRMapCollectionDataSource(rows);
    }

    protected Map<String, Object> createRow(List<FieldTemplate> fields, Entry entry) {
        Map<String, Object> row = new HashMap<>();
        for (FieldTemplate template : fields) {
            EntryField field = entry.getField(template.getUuid());
            // A field the entry lacks gives null; otherwise the field type's report formatter
            // makes the value and is given this template.
            Object value = field == null ? null : template.getController().getReportFormatter(template).format(field, this);
            row.put(fieldName(template), value);
            // When two fields share a title, or a title equals another field's "f" name, the later
            // put wins under that key.
            row.put(template.getTitle(), value);
        }
        return row;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
