/*
 * Manages a field whose value is a list of embedded objects, each object being a set of attribute
 * fields built from templates kept in the field template's JSON options. In storage, the field
 * content holds one content URI per object, joined by newlines, and the attribute values are kept
 * separately through setAttributes and an AttributeSource. getObjectsWithProperties rebuilds
 * objects from that storage and attaches their attributes. Card views, the table column, scripts,
 * CSV export, the search index and the SQL shadow column all work from those rebuilt objects.
 * Editing goes the other way: each object gets an edit node that carries its own
 * EntryLayoutBuilder, saveCardEdit reads values back through those builders, and saveObjects
 * writes URIs and attributes together.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.Popover;

import com.google.common.net.UrlEscapers;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.EmbeddedFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.IEntryFieldsHost;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.LinkAttributesDialog;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.EmbeddedFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.EmbeddedObjectCellView;
import com.ixvara.mementofx.ui.EmbeddedObjectEditView;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.EmbeddedObjectTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.collections4.ListUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class EmbeddedObjectFieldController extends ObjectFieldControllerBase<EmbeddedObjectFieldController.EmbeddedObject> implements IAttributesHostField, IImportedField, IFieldPropertiesEx {

    /**
     * A single AttributeSource is shared by all objects of the field, and each object's setContent
     * appends the fields that source returns for it, then recomputes the object's name from them.
     */
    private void setObjectProperties(EntryField field, List<EmbeddedObject> objects, boolean editable){
        AttributeSource attr = new AttributeSource(field, objects, editable);
        objects.forEach(obj -> obj.setContent(attr));
    }

    /**
     * Objects from getObjects carry no property values until setObjectProperties attaches the
     * stored attributes. That is why every view, table, script, export, index and rename path in
     * this controller calls this method instead of getObjects.
     */
    public List<EmbeddedObject> getObjectsWithProperties(EntryField field){
        List<EmbeddedObject> objects = getObjects(field);
        setObjectProperties(field, objects, true);
        return objects;
    }

    @Override
    public String getAttributeNameDelimiter() { return "."; }

    /**
     * Attribute storage uses the relation attribute class of the link-to-entry field controller.
     */
    @Override
    protected Class<?> getAttributesClass() { return LinkToEntryFieldController.RelationAttributes.class; }

    /**
     * The attribute templates read from this field template's JSON options define which property
     * fields every embedded object of the field has.
     */
    @Override
    public List<FieldTemplate> getAttributeTemplates(FieldTemplate template) {
        return getAttributeTemplates(template, getEmbeddedObjectJsonOptions(template));
    }

    public EmbeddedObjectFieldController(){ }

    @Override
    public String getCode() { return "ft_embedded_object"; }
    @Override
    public String getTitle() { return "field.type.embedded"; }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) { return FieldTitlePosition.LEFT_TOP; }

    /**
     * Builds the "create" button under the edit card; each press appends one blank object editor
     * to the card's child container.
     */
    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button newPaintButton = new Button(CommonStrings.getString("create"), new FontIcon("fth-plus"));
        newPaintButton.setMinWidth(110);
        newPaintButton.setOnAction(event -> onAddNewObject(field, parent));
        return newPaintButton;
    }

    /**
     * The new object gets a default-valued field per attribute template, so its name starts as the
     * joined defaults of its name-role attributes. Its node's user data is set to the object's
     * URI, the same way setCardEditValue does it.
     */
    private void onAddNewObject(EntryField field, Pane parent) {
        EmbeddedObject embeddedObject = new EmbeddedObject(this.getAttributeTemplates(field.getTemplate()));

        Pane childPane = findChildContainer(parent);
        Node newNode = createObjectEditNode(field, embeddedObject, childPane);
        newNode.setUserData(embeddedObject.toURI());

        childPane.getChildren().add(newNode);
    }

    @Override
    protected EmbeddedObject getURIObject(URI uri) { return EmbeddedObject.fromUri(uri); }

    /**
     * Presents the object's properties as a temporary entry and builds an edit layout for it with
     * auto-calculation off. The layout builder is stored on the edit view so that saveCardEdit and
     * setEmbeddedNodeFieldsChangeListener can later fetch it from the node with
     * EmbeddedObjectEditView.getPropertiesLayoutBuilder.
     */
    @Override
    protected Node createObjectEditNode(EntryField field, EmbeddedObject object, Pane parent) {
        com.ixvara.mementofx.db.models.Entry entry = object.toEntry();
        EntryLayoutBuilder entryLayoutBuilder = new EntryLayoutBuilder(createPages(entry),
                Database.DB.libraries().get(field.getLibUUID()), new EntryLayoutBuilder.EditEntryFieldBuilder(), "")
        .setEnableAutoCalc(false)
        .setTitleLabelWidth(50);

        return new EmbeddedObjectEditView(object, parent, entryLayoutBuilder.build(entry))
                .setPropertiesLayoutBuilder(entryLayoutBuilder).getListCell();
    }

    /**
     * View cells are read-only, and clicking one opens a popover with the object's full property
     * layout.
     */
    @Override
    protected Node createObjectViewNode(EntryField field, EmbeddedObject obj, Pane parent) {
        final EmbeddedObjectCellView embeddedObjectCellView = new EmbeddedObjectCellView(obj);
        HBox node = embeddedObjectCellView.getListCell();
        node.setOnMouseClicked(mouseEvent -> showObjectPopOver(field, node, obj));
        return node;
    }

    /**
     * Used both by card view cells and by table cells. It builds a view-mode layout over a
     * temporary entry and anchors the popover at the clicked node, titled with the object's name.
     */
    private void showObjectPopOver(EntryField field, Node node, EmbeddedObject object) {
        final com.ixvara.mementofx.db.models.Entry entry = object.toEntry();
        EntryLayoutBuilder entryLayoutBuilder = new EntryLayoutBuilder(createPages(entry),
                Database.DB.libraries().get(field.getLibUUID()), new EntryLayoutBuilder.ViewEntryFieldBuilder(), "view_embedded_object_layout_type");
        Pane layout = entryLayoutBuilder.build(entry);
        layout.setPadding(new Insets(10));

        Popover popOver = new Popover(layout);
        popOver.setTitle(object.getTitle());
        popOver.setArrowLocation(Popover.ArrowLocation.TOP_LEFT);
        popOver.show(node);
    }

    /**
     * Produces one default page listing the number of every property field, in property order, so
     * the layout shows all attributes of the object.
     */
    @NotNull
    private EntryPages createPages(com.ixvara.mementofx.db.models.Entry entry) {
        EntryPages pages = new EntryPages();
        pages.addPage(EntryPages.createDefaultPage(entry.getFields()
                .stream().map(EntryField::getNumber).collect(Collectors.toList())));
        return pages;
    }

    @Override
    protected Pane createCardViewPane(EntryField field) { return new FlowPane(Orientation.HORIZONTAL, 5, 5); }

    /**
     * Each object becomes a clickable cell in a horizontal FlowPane with gaps of 5.
     */
    @Override
    public Node createCardView(EntryField field, Pane parent) {
        List<EmbeddedObject> objects = getObjectsWithProperties(field);
        Pane pane = createCardViewPane(field);
        pane.getChildren().addAll(objects.stream().map(obj -> createObjectViewNode(field, obj, parent)).toArray(Node[]::new));

        return pane;
    }

    /**
     * The edit nodes are built into the child container created here, and the base createCardEdit
     * wraps them. findChildContainer later locates this same container when adding, saving or
     * replacing objects.
     */
    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        List<EmbeddedObject> objects = getObjectsWithProperties(field);
        Pane childPane = createCardEditChildContainer(field);
        return createCardEdit(field, childPane, objects.stream().map(o -> createObjectEditNode(field, o, childPane)).collect(Collectors.toList()));
    }

    @Override
    protected URI getObjectURI(EmbeddedObject obj) { return obj.toURI(); }

    /**
     * Returns an empty list when the dialog is cancelled and a one-element list otherwise. The
     * returned object is built fresh from the dialog's fields, so the object passed in is not
     * changed.
     */
    private List<EmbeddedObject> openEditObjectDialog(final LocalLibrary library, final FieldTemplate template, final EmbeddedObject object){
        LinkAttributesDialog attributesDialog = new LinkAttributesDialog(library, object.getProperties());
        attributesDialog.setTitle(template.getTitle());

        Collection<EntryField> attr = attributesDialog.showAndWait().orElse(null);
        return ListUtils.emptyIfNull(attr != null ? Collections.singletonList(new EmbeddedObject(attr)) : null);
    }

    /**
     * Wires three table-cell actions: a click shows the popover, "add" opens the dialog on a blank
     * object with default attribute values, and "edit" opens it on the existing object and yields
     * null if cancelled.
     */
    @Override
    protected ObjectsTableCell<com.ixvara.mementofx.db.models.Entry, EmbeddedObject> createTableCell(FieldTemplate field) {
        return new EmbeddedObjectTableCell<>(
                (entry, object, anchor) -> showObjectPopOver(entry.getField(field.getUuid()), anchor, object),
                cell -> openEditObjectDialog(LibraryHelper.getLocalLibrary(field), field, new EmbeddedObject(getAttributeTemplates(field))),
                (cell, obj) -> openEditObjectDialog(LibraryHelper.getLocalLibrary(field), field, obj).stream().findFirst().orElse(null));
    }

    /**
     * The saver receives objects first and field second, while saveObjects takes them in the
     * opposite order.
     */
    @Override
    protected BiConsumer<List<EmbeddedObject>, EntryField> createTableColumnSaver() { return (ts, inst) -> saveObjects(inst, ts);  }

    /**
     * Rebuilds the objects with their attributes each time the table asks for a cell value.
     */
    @Override
    protected Callback<TableColumn.CellDataFeatures<com.ixvara.mementofx.db.models.Entry, List<EmbeddedObject>>, ObservableValue<List<EmbeddedObject>>> createTableCellValueFactory(FieldTemplate field) {
        return param -> new SimpleObjectProperty<>(getObjectsWithProperties(param.getValue().getField(field.getUuid())));
    }

    /**
     * One embedded object: a display name plus an ordered list of property fields. It exposes
     * those fields as a small entry for layouts, scripts, JSON import/export and search indexing.
     */
    public static class EmbeddedObject implements ITitledObject, AttributeSource.IAttributesHostObject, IEntryFieldsHost {
        /**
         * Used as the host part of every object URI.
         */
        private static final String AUTHORITY = "com.ixvara.droidbase.embedded";

        private String name;
        final private List<EntryField> properties = new ArrayList<>();

        /**
         * Name-only objects come from fromUri and have no properties until setContent adds them.
         */
        public EmbeddedObject(String name) {
            this.name = name;
        }

        public EmbeddedObject(Collection<EntryField> properties){
            this.properties.addAll(properties);
            setName();
        }

        public EmbeddedObject(List<FieldTemplate> templates) {
            for (FieldTemplate t : templates) {
                properties.add(EntryField.createDefault(t));
            }
            setName();
        }

        /**
         * Joins the non-null string values of name-role properties with single spaces. For
         * example, name properties "Red" and "Box" give "Red Box", and an object with no name-role
         * property gets "".
         */
        private void setName() {
            name = properties.stream().filter(i -> i.getTemplate().getUsage() == FieldUsage.EMBEDDED_OBJECT_NAME)
                    .map(EntryField::getStringValue).filter(java.util.Objects::nonNull).collect(Collectors.joining(" "));
        }

        /**
         * Each property becomes a JavaScript property keyed by its template title and valued by
         * its controller's script value. If two templates share a title, the later one overwrites
         * the earlier.
         */
        public Object getJavaScriptObject(Scriptable scope){
            Scriptable jsObj = Context.getCurrentContext().newObject(scope);
            for (EntryField i : properties) {
                jsObj.put(i.getTemplate().getTitle(), jsObj,
                        i.getController().getJavaScriptValue(i,
                                scope));
            }
            return jsObj;
        }

        /**
         * Keys are template titles. Properties with an empty value, or whose controller has no
         * exporter, are left out, so importJSON on this output leaves those fields at their
         * defaults.
         */
        public JSONObject toExportJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            properties.stream().filter(i -> i.getController().getExporter() != null)
                    .filter(i -> !i.isEmptyValue())
                    .forEach(i -> jsonObject.put(i.getTemplate().getTitle(),
                            i.getTemplate().getController().getExporter().format(i,
                                    i.getTemplate().getController().getExporter().getDefaultParserOptions())));
            return jsonObject;
        }

        /**
         * Matches JSON keys to properties by template title and reads every value as a string.
         * Keys with no matching title are ignored, and so are properties whose controller cannot
         * import. A parse failure propagates after earlier properties have already been updated.
         * The name is recomputed because name-role values may have changed.
         */
        public void importJSON(JSONObject jsonObject) throws JSONException, IFieldParser.FieldParseException {
            for (EntryField i : properties) {
                if (jsonObject.has(i.getTemplate().getTitle())) {
                    if(i.getController() instanceof IImportedField){
                        ((IImportedField)(i.getController())).getFieldParser()
                                .parse(i, jsonObject.getString(i.getTemplate().getTitle()),
                                        ((IImportedField)(i.getController())).getFieldParser().getDefaultParserOptions());
                    }
                }
            }
            setName();
        }

        /**
         * Works the same way as importJSON, but hands the raw script value to the parser instead
         * of a string.
         */
        public void importJavaScript(NativeObject jsObject) throws IFieldParser.FieldParseException {
            for (EntryField i : properties) {
                if (jsObject.containsKey(i.getTemplate().getTitle())) {
                    if(i.getController() instanceof IImportedField){
                        ((IImportedField)(i.getController())).getFieldParser()
                                .parseJavaScript(i, jsObject.get(i.getTemplate().getTitle()));
                    }
                }
            }
            setName();
        }

        public List<EntryField> getProperties() { return properties; }
        /**
         * Looks a property up by its template UUID and returns the first match.
         */
        public Optional<EntryField> getPropertyById(String templateId) {
            return properties.stream().filter(p -> p.getTemplate().getUuid().equals(templateId)).findFirst();
        }

        @Override
        public String getTitle() { return name; }
        public void setName(final String name){ this.name = name; }

        /**
         * Joins the string values of hint-role properties with single spaces.
         */
        public String getDescription() {
            return properties.stream().filter(i -> i.getTemplate().getUsage() == FieldUsage.EMBEDDED_OBJECT_HINT)
                    .map(EntryField::getStringValue).collect(Collectors.joining(" "));
        }

        public Optional<FieldContent> getContent(String templateId) {
            return properties.stream().filter(i -> i.getTemplate().getUuid().equals(templateId))
                    .map(EntryField::getContent).findFirst();
        }

        /**
         * Within one object, index values are joined with ", "; getIndexValue joins the objects
         * themselves with " ".
         */
        public String getSearchIndex() {
            return properties.stream().filter(p -> p.getController() instanceof IIndexField)
                    .map(p -> ((IIndexField)p.getController()).getIndexValue(p)).collect(Collectors.joining(", "));
        }

        /**
         * Appends rather than replaces, so it is meant for objects that start empty, such as those
         * created by fromUri.
         */
        public void setContent(AttributeSource attributeSource) {
            properties.addAll(attributeSource.call(this));
            setName();
        }

        public URI toURI() {
            return URI.create("content://" + AUTHORITY + "/" + UrlEscapers.urlPathSegmentEscaper().escape(name));
        }

        /**
         * getPath returns the decoded path, and dropping its leading "/" gives back the original
         * name, e.g. "/Red Box" becomes "Red Box".
         */
        public static EmbeddedObject fromUri(URI uri) {
            return new EmbeddedObject(uri.getPath().substring(1));
        }

        /**
         * Each call wraps the same property list in an entry with a new random UUID, so entries
         * from two calls never share an id.
         */
        public com.ixvara.mementofx.db.models.Entry toEntry() {
            return com.ixvara.mementofx.db.models.Entry.create(UUID.randomUUID().toString(), properties, null);
        }
        /**
         * Copies the editor values into the properties through each field's controller. A property
         * the layout has no node for keeps its current value.
         */
        public void save(EntryLayoutBuilder propertiesBuilder) {
            properties.forEach(f -> {
                Node node = propertiesBuilder.getFieldNode(f);
                if(node != null){
                    f.getTemplate().getController().saveCardEdit(node, f);
                }
            });
        }

        /**
         * Looks a property up by its template number and returns null when none matches; page
         * layouts address fields this way.
         */
        @Override
        public EntryField getField(int number) {
            return properties.stream().filter(p -> p.getTemplate().getNumber().intValue() == number)
                    .findFirst().orElse(null);
        }
    }

    public static class EmbeddedObjectFieldJsonOptions extends AttributesHostFieldJsonOptions { }
    private EmbeddedObjectFieldJsonOptions getEmbeddedObjectJsonOptions(FieldTemplate template){
        return (EmbeddedObjectFieldJsonOptions)getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return EmbeddedObjectFieldJsonOptions.class;
    }

    /**
     * Rebuilds the objects from the editor nodes in their on-screen order. Each object is created
     * fresh from the current attribute templates and then filled from its node's layout builder.
     * setName runs again because the constructor computed the name from default values, before
     * save copied in the edited ones.
     */
    @Override
    public void saveCardEdit(Node node, EntryField field) {
        Pane childContainer = findChildContainer(node);

        List<EmbeddedObject> objects = childContainer.getChildren().stream().map(childNode -> {
            EntryLayoutBuilder propertiesBuilder = EmbeddedObjectEditView.getPropertiesLayoutBuilder(childNode);

            EmbeddedObject embeddedObject = new EmbeddedObject(getAttributeTemplates(field.getTemplate()));
            embeddedObject.save(propertiesBuilder);
            embeddedObject.setName();

            return embeddedObject;
        }).collect(Collectors.toList());

        saveObjects(field, objects);
    }

    /**
     * The content string holds one URI per object, joined by "\n". Attribute values are then
     * written through an AttributeSource that maps each object to a copy of its property list,
     * which createAttributes turns into the stored attributes.
     */
    public void saveObjects(EntryField field, List<EmbeddedObject> objects) {
        field.getContent().setStringContent(objects.stream().map(EmbeddedObject::toURI)
                .map(URI::toString).collect(Collectors.joining("\n")));

        AttributeSource attributesSource = new AttributeSource(getAttributeTemplates(field.getTemplate()));
        objects.forEach(obj -> attributesSource.attributesMap.put(obj, new ArrayList<>(obj.properties)));
        setAttributes(field.getContent(), attributesSource.createAttributes(objects));
    }

    /**
     * Scripts receive a list of plain objects keyed by attribute title.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope){
        List<EmbeddedObject> objects = getObjectsWithProperties(field);
        return new ScriptableList(scope, objects.stream()
                .map(o -> o.getJavaScriptObject(scope)).collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() { return new EmbeddedFieldParser(); }

    /**
     * Attaches the listener to the object editors already present, and also watches the child list
     * so editors added later, for example by the create button, are covered too.
     */
    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        super.setEditFieldChangeListener(node, field, listener);

        var children = findChildContainer(node).getChildren();
        children.forEach(childNode -> setEmbeddedNodeFieldsChangeListener(field, listener, childNode));
        // object nodes added later also get the listener
        children.addListener((ListChangeListener<Object>) change -> {
            while (change.next()) {
                if(change.wasAdded()){
                    for (var n : change.getAddedSubList()) {
                        setEmbeddedNodeFieldsChangeListener(field, listener, (Node) n);
                    }
                }
            }
        });
    }

    /**
     * Any attribute edit inside an object is reported as a change of the host field. Nodes without
     * a layout builder are skipped.
     */
    private void setEmbeddedNodeFieldsChangeListener(EntryField field, Callback<EntryField, Void> listener, Node childNode) {
        EntryLayoutBuilder propertiesBuilder = EmbeddedObjectEditView.getPropertiesLayoutBuilder(childNode);
        if(propertiesBuilder != null){
            propertiesBuilder.setFieldChangeListener((node1, entryField) -> listener.call(field));
        }
    }

    /**
     * The export options are ignored. The result is a JSON array with one object per embedded
     * object, as built by toExportJSON.
     */
    @Override
    public IFieldExporter getExporter() {
        return (field, options) -> new JSONArray(getObjectsWithProperties(field)
                .stream().map(EmbeddedObject::toExportJSON).collect(Collectors.toList())).toString();
    }

    @Override
    public String getIndexValue(EntryField field) {
        return getObjectsWithProperties(field).stream().map(EmbeddedObject::getSearchIndex).collect(Collectors.joining(" "));
    }

    /**
     * On save, the options are read again and the edited attribute templates are written into them
     * before the whole options object is persisted.
     */
    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        return createAttributesSetupNode(template, (AttributesHostFieldJsonOptions) getJsonOptions(template), attributes -> {
            final AttributesHostFieldJsonOptions jsonOptions = (AttributesHostFieldJsonOptions) getJsonOptions(template);
            saveAttributeTemplates(jsonOptions, attributes);
            saveJsonOptions(template, jsonOptions);
        });
    }

    @Override
    public String getPropertiesExTitle() { return "attributes"; }

    /**
     * New fields start with one string attribute in the name role, with number and order 1, so
     * objects get a title from the start.
     */
    @Override
    protected FieldJsonOptionBase createDefaultFieldJsonOption() throws IllegalAccessException, InstantiationException {
        final AttributesHostFieldJsonOptions jsonOptions = (AttributesHostFieldJsonOptions) super.createDefaultFieldJsonOption();
        FieldTemplate nameAttribute = new FieldTemplate(UUID.randomUUID().toString(),
                CommonStrings.getString("field.usage.title"), new StringFieldController(), null);
        nameAttribute.setUsage(FieldUsage.EMBEDDED_OBJECT_NAME);
        nameAttribute.setNumber(1);
        nameAttribute.setOrder(1);
        jsonOptions.attrJsonTemplates.add(nameAttribute.toJson());
        return jsonOptions;
    }

    @Override
    public IFieldFilter getFilter() { return new EmbeddedFieldFilter(); }

    /**
     * Removes the generic attribute entries and puts a "role" choice first. The role chooses
     * whether an attribute feeds the object name, the hint, or neither, and "neither" is shown as
     * "none".
     */
    @Override
    public void propertySheetCustomizer(PropertySheet propertySheet, FieldTemplate template) {
        propertySheet.getItems().removeIf(this::removeAttributesProperties);

        propertySheet.getItems().add(0, new SingleChoiceFieldPropertyItem("role", FieldUsage.class, template.getUsage(), template::setUsage,
                FXCollections.observableArrayList(Arrays.asList(FieldUsage.NOT_USAGE, FieldUsage.EMBEDDED_OBJECT_NAME, FieldUsage.EMBEDDED_OBJECT_HINT))
                , new TitledObjectStringConverter<>() {
            @Override
            public String toString(FieldUsage object) {
                return (object == FieldUsage.NOT_USAGE) ? CommonStrings.getString("none") : super.toString(object);
            }
        }));
    }

    /**
     * Names are derived from the properties and stored inside the URIs, so after a template change
     * they are recomputed and written back through saveObjects.
     */
    private void calcObjectsNames(com.ixvara.mementofx.db.models.Entry entry, FieldTemplate template) {
        EntryField field = entry.getField(template.getUuid());
        if (field != null) {
            List<EmbeddedObject> objects = getObjectsWithProperties(entry.getField(template.getUuid()));
            objects.forEach(EmbeddedObject::setName);
            saveObjects(field, objects);
        }
    }

    /**
     * Reloads every entry of the library against the new templates, recalculates this field's
     * object names, and persists each entry, which means it writes to every entry in the library.
     */
    @Override
    public void onChangeTemplate(LocalLibrary library, List<FieldTemplate> templates, FieldTemplate template) {
        Database.DB.entries(library.getUuid()).values().stream()
                .map(e -> com.ixvara.mementofx.db.models.Entry.create(e, templates, library.getUuid())).forEach(e -> {
                    calcObjectsNames(e, template);
                    e.persist();
                });
    }

    @Override
    public boolean isSupportConversionFrom(FieldControllerBase type) { return !(type instanceof FilesFieldControllerBase); }

    @Override
    public String getIconId() { return "mdi2i-inbox-full-outline"; }

    /**
     * Replaces all editors with objects parsed from a JSON array string, in the same shape that
     * getExporter produces. A value that is not a String leaves the container empty. A parse
     * failure is rethrown unchecked, and editors added before it stay in place.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        Pane childContainer = findChildContainer(node);
        childContainer.getChildren().clear();
        final List<FieldTemplate> attributes = this.getAttributeTemplates(field.getTemplate());

        if(value instanceof String str){
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                EmbeddedObject object = new EmbeddedObject(attributes);
                try {
                    object.importJSON(array.getJSONObject(i));
                    var objectNode = createObjectEditNode(field, object, childContainer);
                    objectNode.setUserData(object.toURI());
                    childContainer.getChildren().add(objectNode);
                } catch (IFieldParser.FieldParseException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The shadow column stores null for an empty field and otherwise the same JSON array text as
     * the exporter.
     */
    @Override
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        update.setString(columnIndex, instance.isEmptyValue() ? null : getExporter().format(instance, null));
    }

    /**
     * Lists the current attribute titles so readers of the SQL column know which keys may appear.
     */
    @Override
    public String getShadowTypeComment(FieldTemplate template) {
        List<FieldTemplate> attributes = this.getAttributeTemplates(template);
        return "This column contains a JSON array where each element is a JSON object with the following possible properties:" + attributes.stream().map(FieldTemplate::getTitle).collect(Collectors.joining(", "))+ ". You can utilize SQLite's JSON functions to query the data stored in this column.";
    }

    @Override
    public boolean isDefaultViewCopyValue() { return false; }
}
