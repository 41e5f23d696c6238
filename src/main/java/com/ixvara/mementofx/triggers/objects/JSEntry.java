/*
 * Wraps one Entry as a Rhino scriptable object so trigger scripts can read its metadata and field
 * values and write fields, links, status and image captions back. Reads go through field lookup
 * and each field controller's getJavaScriptValue, and obtain sends reserved underscore names to
 * meta or to neighbouring entries before it falls back to fields. Writes depend on two settings:
 * an injected IScriptEntryFieldSaver takes over when present, and otherwise the persist flag
 * decides between saving to the database and flagging a push on the TriggerScriptScope, or
 * changing only the in-memory entry. The entry must be set by init or create before any script
 * call.
 */
package com.ixvara.mementofx.triggers.objects;

import com.google.api.client.util.Base64;
import com.google.gson.JsonSyntaxException;
import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.droidbase.script.js.IJsObtain;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.LinksFromFinder;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.IScriptEntryFieldSaver;
import com.ixvara.mementofx.triggers.SimpleScriptableListFormatter;
import com.ixvara.mementofx.triggers.TriggerScriptScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSEntry extends JSEntryBase implements IJsObtain {
    /**
     * The wrapped entry. It is set by init, and setEntryStatus replaces it when persist is false.
     */
    protected Entry entry;

    /**
     * When true (the default), writes are saved with entry.persist and a push is flagged. When
     * false, changes stay on the in-memory entry.
     */
    private boolean persist = true;

    /**
     * Optional per-field save hook. saveIfPersist and recalc use it in place of the persist
     * branch, but link, unlink and setEntryStatus check only persist.
     */
    private IScriptEntryFieldSaver fieldSaver;

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    public void setFieldSaver(IScriptEntryFieldSaver fieldSaver) {
        this.fieldSaver = fieldSaver;
    }

    @Override
    public String getClassName() {
        return "Entry";
    }

    public void init(Entry entry) {
        this.entry = entry;
    }

    @JSGetter
    public String id() {
        // The script-facing id is the entry UUID string's bytes, taken in the platform default
        // charset and encoded as URL-safe Base64. fieldById and setById decode field ids with the
        // matching decoder.
        return Base64.encodeBase64URLSafeString(entry.getUUID().getBytes());
    }

    @JSGetter
    public Boolean favorite() {
        // Reads the library's favourites from the database on every call, so the result follows
        // the current stored state rather than a cached value.
        return Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID());
    }

    @JSGetter
    public Boolean deleted() {
        // Status 1 is the value trash writes; any other status reads as not deleted.
        return entry.getStatus() == 1;
    }

    @JSGetter
    public String title() {
        return entry.getTitle();
    }

    @JSGetter
    public String name() {
        return title();
    }

    @JSGetter
    public String description() {
        return entry.getHint();
    }

    @JSFunction
    public Object field(String name) {
        // The field template's controller turns the stored content into a script value, with this
        // wrapper passed as the scope for any objects it creates.
        EntryField field = fieldByName(entry, name);
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    @JSFunction
    public Object fieldById(String id) {
        // Field ids arrive as Base64 text, and decoding gives the inner id that entry.getField
        // expects. An unknown id raises a script Error instead of returning null.
        String innerId = new String(Base64.decodeBase64(id));
        EntryField field = entry.getField(innerId);
        if (field == null) {
            throw ScriptRuntime.constructError("Error", "Can't find field by id " + id);
        }
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    public JSEntry prevEntry() {
        // Without a creation time there is no anchor for finding the previous entry, so null is
        // returned.
        if (entry == null || entry.getCreationTime() == null) {
            return null;
        }
        // Looks up the entry created just before this one, among entries of the same library with
        // the same status. It then rebuilds a full Entry with the library's field templates and
        // wraps it with this object as parent.
        EntryModel3 prevModel = ModelUtils.getBeforeEntry(entry.getLibUUID(), entry.getStatus(), entry.getCreationTime().getTime());
        if (prevModel != null) {
            return JSEntry.create(Entry.create(prevModel, ModelUtils.getFields(entry.getLibUUID()), entry.getLibUUID()), this);
        }
        return null;
    }

    @JSFunction
    public JSEntry firstEntry() {
        // Scans every entry of the library, keeps status 0 only, and picks the smallest creation
        // time. An empty or fully trashed library gives null. lastEntry mirrors this with max.
        return Database.DB.entries(this.entry.getLibUUID())
                .values().stream()
                .filter(e -> e.getStatus() == 0)
                .min(Comparator.comparingLong(o -> o.mCreateTime))
                .map(model -> JSEntry.create(Entry.create(model, ModelUtils.getFields(this.entry.getLibUUID()), this.entry.getLibUUID()), this))
                .orElse(null);
    }

    @JSFunction
    public JSEntry lastEntry() {
        return Database.DB.entries(this.entry.getLibUUID())
                .values().stream()
                .filter(e -> e.getStatus() == 0)
                .max(Comparator.comparingLong(o -> o.mCreateTime))
                .map(model -> JSEntry.create(Entry.create(model, ModelUtils.getFields(this.entry.getLibUUID()), this.entry.getLibUUID()), this))
                .orElse(null);
    }

    @Override
    @JSFunction
    public Object obtain(String name) {
        // Reserved meta names and the navigation names _prev, _first and _last are matched before
        // any field lookup.
        if (META_FIELDS.contains(name)) {
            return meta(name);
        }

        if ("_prev".equals(name)) {
            return prevEntry();
        }
        if ("_first".equals(name)) {
            return firstEntry();
        }
        if ("_last".equals(name)) {
            return lastEntry();
        }

        // Names from expressions arrive in encoded form and are decoded before the field lookup.
        // Unlike field(), obtain gives list results a SimpleScriptableListFormatter before
        // returning them.
        Object value = field(ExpressionTransformer.decodeFieldName(name));
        if (value instanceof ScriptableList list) {
            list.setFormatter(new SimpleScriptableListFormatter());
        }
        return value;
    }

    /**
     * These are the names meta recognises and valuesMap(true) adds. Set.of has no fixed iteration
     * order, so valuesMap visits them in no guaranteed order.
     */
    public static final Set<String> META_FIELDS = Set.of(
            "_id",
            "_created",
            "_modified",

            "_author",
            "_title",
            "_description",

            "_favorite",
            "_deleted");

    @JSFunction
    public Object meta(String name) {
        // Each meta name maps to one getter. An unknown name yields null, which valuesMap treats
        // as absent.
        if ("_id".equals(name)) {
            return id();
        }
        if ("_created".equals(name)) {
            return creationTime();
        }
        if ("_modified".equals(name)) {
            return lastModifiedTime();
        }
        if ("_author".equals(name)) {
            return author();
        }
        if ("_title".equals(name)) {
            return title();
        }
        if ("_description".equals(name)) {
            return description();
        }
        if ("_favorite".equals(name)) {
            return favorite();
        }
        if ("_deleted".equals(name)) {
            return deleted();
        }

        return null;
    }

    @JSFunction
    public ScriptableList files(String name) {
        EntryField field = entry.getFieldByName(name);
        if (field != null && field.getController() instanceof FilesFieldControllerBase) {
            // The field's exporter yields one comma-joined string of file references, which is
            // split back into separate items.
            String[] uris = field.getController().getInnerExporter().format(field, null).split(",");
            // Arrays.asList is fixed-size, so the items are copied into a resizable ArrayList for
            // the script list.
            return new ScriptableList(this, new ArrayList<>(Arrays.asList(uris)));
        } else {
            throw ScriptRuntime.constructError("Error", "Can't find file field " + name);
        }
    }

    @JSFunction
    public ScriptableList images(String name) {
        EntryField field = entry.getFieldByName(name);
        if (field != null && field.getController() instanceof ImageFieldController imageFieldController) {

            // An empty image field returns an empty list without asking the controller for an
            // image stream.
            if (field.isEmptyValue()) {
                return new ScriptableList(this, Collections.emptyList());
            }

            // Each script image gets two callbacks. Viewing opens the image at its index. Setting
            // a caption stores it under that index in the field's image attributes, writes the
            // attributes back into the field content and saves through saveIfPersist.
            List<?> images = imageFieldController.jsImageStream(this, field)
                    .peek(i -> i.setViewCallback(() -> imageFieldController.viewImage(field, i.index())))
                    .peek(i -> i.setCaptionSetter(caption -> {
                        var attr = imageFieldController.getImageAttributes(field);
                        attr.captions.put(i.index(), caption);

                        imageFieldController.setAttributes(field.getContent(), attr);

                        saveIfPersist(field);
                    }))
                    .toList();
            return new ScriptableList(this, new ArrayList<>(images));
        } else {
            throw ScriptRuntime.constructError("Error", "Can't find image field " + name);
        }
    }

    @JSFunction
    public void set(String name, Object value) {
        // The strings "null" and "undefined" are treated the same as a null value, which the
        // parser receives as a clear.
        if ("null".equals(value) || "undefined".equals(value)) {
            value = null;
        }

        EntryField field = fieldByName(entry, name);
        try {
            // A parse failure becomes a script Error that carries the rejected value and the field
            // name.
            setFieldValue(value, field);
        } catch (IFieldParser.FieldParseException e) {
            throw ScriptRuntime.constructError("Error", "Cannot set value '" + value + "' for field " + name);
        }
    }

    private void setFieldValue(Object value, EntryField field) throws IFieldParser.FieldParseException {
        // Only controllers that implement IImportedField have a parser. For any other field the
        // call does nothing and nothing is saved.
        if (field.getTemplate().getController() instanceof IImportedField importedField) {
            IFieldParser parser = importedField.getFieldParser();
            parser.parseJavaScript(field, value);
            saveIfPersist(field);
        }
    }

    @JSFunction
    public void show() {
        // Opening the view must run on the JavaFX application thread, so it is queued with
        // runLater and show returns at once.
        Platform.runLater(() -> MementoApp.app.openViewEntry(Database.DB.libraries().get(entry.getLibUUID()), entry));
    }

    @JSFunction
    public void setById(String id, Object value) {
        String innerId = new String(Base64.decodeBase64(id));
        EntryField field = entry.getField(innerId);
        if (field == null) {
            throw ScriptRuntime.constructError("Error", "Can't find field by id " + id);
        }

        // A value whose string form starts with "@{" is tried as raw FieldContent JSON. For
        // example, "@{...}" loses its leading @ to give "{...}", which replaces the field's
        // content wholesale and skips the parser. Invalid JSON is swallowed, and the value falls
        // through to normal parsing.
        if (value != null) {
            String strValue = Context.toString(value);
            if (strValue.startsWith("@{")) {
                try {
                    FieldContent fieldContent = ModelUtils.gson.fromJson(strValue.substring(1), FieldContent.class);
                    field.replaceContent(fieldContent);
                    saveIfPersist(field);
                    return;
                } catch (JsonSyntaxException exception) {
                    //not actual json
                }
            }
        }

        try {
            setFieldValue(value, field);
        } catch (IFieldParser.FieldParseException e) {
            throw ScriptRuntime.constructError("Error", "Cannot set value '" + value + "' for field with ID " + id);
        }
    }


    /**
     * Decides how a changed field is stored. An injected saver handles it alone. With persist on,
     * the whole entry is saved, reindexed for search asynchronously, and a push is flagged.
     * Otherwise only the title is rebuilt, so title() reflects the change in memory.
     */
    public void saveIfPersist(EntryField field) {
        if (fieldSaver != null) {
            fieldSaver.save(field);
        } else if (persist) {
            entry.persist();
            Search.GET.indexAsync(entry.getLibUUID(), entry);

            setNeedPush();
        } else {
            entry.buildTitle();
        }
    }

    private void setNeedPush() {
        ((TriggerScriptScope) ScriptableObject.getTopLevelScope(this)).setNeedPush(true);
    }

    @JSFunction
    public void link(String name, JSEntry rel) {
        EntryField field = entry.getFieldByName(name);
        // Only fields whose controller is a LinkToEntryFieldController qualify. A missing name and
        // a wrong field type raise the same script Error.
        if (field == null || !(field.getTemplate().getController() instanceof LinkToEntryFieldController)) {
            throw ScriptRuntime.constructError("Error", "Please, specify \"Link to entry\" field");
        }

        ((LinkToEntryFieldController) field.getTemplate().getController()).addEntry(field, rel.entry.getUUID());
        // This path neither consults fieldSaver nor reindexes search. With persist off, the new
        // link exists only on the in-memory entry.
        if (persist) {
            entry.persist();
            setNeedPush();
        }
    }

    @JSFunction
    public void unlink(String name, JSEntry rel) {
        EntryField field = entry.getFieldByName(name);
        if (field == null || !(field.getTemplate().getController() instanceof LinkToEntryFieldController)) {
            throw ScriptRuntime.constructError("Error", "Please, specify \"Link to entry\" field");
        }

        // Removes rel's UUID straight from the field content, instead of going through the
        // controller as link does.
        field.getContent().removeRef(rel.entry.getUUID());
        if (persist) {
            entry.persist();
            setNeedPush();
        }
    }

    @JSGetter
    public String author() {
        return entry.getAuthor();
    }

    @JSGetter
    public Date creationTime() {
        return entry.getCreationTime();
    }

    @JSGetter
    public Date lastModifiedTime() {
        return entry.getLastModifiedTime();
    }

    @JSFunction
    public void recalc() {
        // With a saver, script fields are recomputed and every field whose controller is a
        // ScriptFieldControllerBase goes to the saver. With persist on, the entry is saved and a
        // push flagged. Otherwise fields are recomputed in memory only.
        if (fieldSaver != null) {
            new ScriptHelper().calc(entry);
            entry.getFields().stream()
                    .filter(f -> f.getTemplate().getController() instanceof ScriptFieldControllerBase)
                    .forEach(f -> fieldSaver.save(f));
        } else if (persist) {
            entry.persist();
            setNeedPush();
        } else {
            new ScriptHelper().calc(entry);
        }
    }

    @JSFunction
    public Object attr(String name) {
        // attributesScriptSource is inherited from JSEntryBase. When none is attached, attr is
        // unsupported and raises a script Error.
        if (attributesScriptSource != null) {
            return attributesScriptSource.get(this, getEntry(), name);
        }
        throw ScriptRuntime.constructError("Error", "This entry instance does not support attr method");
    }

    @JSFunction
    public void setAttr(String name, Object value) {
        // Writing needs both an attached source and that source reporting isSupportSet.
        if (attributesScriptSource != null && attributesScriptSource.isSupportSet()) {
            attributesScriptSource.set(this, getEntry(), name, value);
        } else {
            throw ScriptRuntime.constructError("Error", "This entry instance does not support setAttr method");
        }
    }

    public Entry getEntry() {
        return entry;
    }

    /**
     * Pairs the Rhino prototype and parent setup with init. The navigation methods pass this as
     * parent, so new wrappers sit under the current entry.
     */
    public static JSEntry create(Entry entry, Scriptable parent) {
        JSEntry jsEntry = new JSEntry();
        ScriptRuntime.setObjectProtoAndParent(jsEntry, parent);
        jsEntry.init(entry);

        return jsEntry;
    }

    @JSFunction
    public Object linksFrom(String libName, String fieldName) {
        // The finder gets a factory that wraps each found Entry in a new JSEntry. That wrapper is
        // parented to this object's parent scope, not to this object as create(..., this) would
        // do.
        return new LinksFromFinder(entry, this.getParentScope(), i -> {
            var entry = new JSEntry();
            ScriptRuntime.setObjectProtoAndParent(entry, getParentScope());
            entry.init(i);
            return entry;
        }).linksFrom(libName, fieldName);
    }

    @JSFunction
    public void trash() {
        // Returns early when the entry is already trashed, so no status change or push happens.
        if (deleted()) {
            return;
        }

        setEntryStatus(1);
    }

    @JSFunction
    public void untrash() {
        // Returns early when the entry is not trashed, so no status change or push happens.
        if (!deleted()) {
            return;
        }

        setEntryStatus(0);
    }

    private void setEntryStatus(int status) {
        // With persist on, the stored status changes and a push is flagged. Otherwise the model is
        // copied with the new status and rebuilt with the current field templates. The rebuilt
        // Entry replaces the wrapped one, so deleted() reflects the change in memory.
        if (persist) {
            entry.changeStatus(status);
            setNeedPush();
        } else {
            EntryModel3 model = entry.createModel();
            model.setStatus(status);
            entry = Entry.create(model,
                    entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()),
                    entry.getLibUUID());
        }
    }

    @JSFunction
    public Scriptable values(Boolean includeMeta) {
        // Creates a plain JS object in the parent scope. Java Date values become JS Date objects
        // built from their millisecond time, and all other values are stored unchanged.
        Scriptable jsObj = Context.getCurrentContext().newObject(this.getParentScope());
        Map<String, Object> map = valuesMap(includeMeta);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            jsObj.put(entry.getKey(), jsObj, entry.getValue() instanceof Date date
                    ? Context.getCurrentContext().newObject(this.getParentScope(), "Date", new Object[]{date.getTime()}) : entry.getValue());
        }
        return jsObj;
    }

    public Map<String, Object> valuesMap(Boolean includeMeta) {
        Map<String, Object> map = new HashMap<>();
        // A null includeMeta counts as false, and meta values that are null are left out.
        if (includeMeta != null && includeMeta) {
            for (String name : META_FIELDS) {
                Object metaValue = meta(name);
                if (metaValue != null) {
                    map.put(name, metaValue);
                }
            }
        }

        // Fields that cannot hold a value, or are empty, are skipped. Keys are template titles, so
        // a field titled like a meta name such as _title overwrites that meta value, and of two
        // fields with the same title only the later one is kept.
        entry.getFields().stream()
                .filter(i -> i.getController().isCanHaveValue() && !i.isEmptyValue())
                .forEach(f -> map.put(f.getTemplate().getTitle(),
                        f.getTemplate().getController().getJavaScriptValue(f, this)));

        return map;
    }
}
