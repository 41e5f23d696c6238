package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public abstract class FieldControllerURIBase extends FieldControllerBase {
    private static final Logger log = Logger.getLogger(FieldControllerURIBase.class.getName());

    @Override
    public boolean isEmptyValue(EntryField field) {
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    /**
     * Entries that fail to parse are logged and skipped, so the result can be shorter than the
     * number of lines: content "img/a.png\nx y" yields one URI, because the space in "x y" makes
     * URI.create throw.
     */
    public List<URI> getListURI(final EntryField field) {
        List<URI> result = new ArrayList<>();
        if (isEmptyValue(field)) {
            return result;
        }
        for (String strURI : getUriFromContent(field)) {
            try {
                result.add(parseStringUri(strURI));
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse uri from string :" + strURI, e);
            }
        }
        return result;
    }

    protected String[] getUriFromContent(final EntryField field) {
        // One entry per line. The split drops trailing empty strings, so a final newline adds no
        // entry, but an empty line in the middle gives an empty string, which URI.create accepts
        // as an empty URI.
        return field.getContent().getStringContent().split("\n");
    }


    protected void saveURI(final EntryField field, final Stream<URI> uris) {
        // A null stream sets the content to null. Each URI whose path matches a remote file on the
        // field is written as that file's CloudURL string, carrying uid, size, path and any hash,
        // blob key and serving URL. Other URIs are written as they are, one per line.
        field.getContent().setStringContent(uris != null ?
                uris.map(u -> {
                    FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(u.getPath());
                    return rf == null ? u.toString() : new CloudURL(rf).toString();
                }).collect(Collectors.joining("\n")) : null);

        // The content is parsed again after it is written. The set of paths still referenced (the
        // p parameter for cloud URIs, the URI path otherwise) is then passed to clearRemoteFiles,
        // so this step must follow setStringContent.
        field.clearRemoteFiles(
                getListURI(field)
                        .stream()
                        .map(uri -> isCloudUri(uri) ? new CloudURL(uri).path : uri.getPath())
                        .collect(Collectors.toSet()));
    }

    /**
     * Subclasses may override this to accept other string forms; anything thrown here is caught in
     * getListURI and the entry is skipped.
     */
    protected URI parseStringUri(final String strURI) {
       return URI.create(strURI);
    }

    //use in getStringValue
    protected String getStringValue(URI uri) {
        // The default display text is the URI path; a null return drops the entry from the joined
        // text.
        return uri.getPath();
    }

    @Override
    public String getStringValue(EntryField field) {
        // Joins the display text of each parsed URI with ", " and filters out nulls, so /a.png and
        // /b.png give "/a.png, /b.png".
        return getListURI(field).stream().
                map(this::getStringValue).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // The index counts every URI, including ones whose view node comes back null, so it is the
        // URI's position in the parsed list rather than its position in the pane.
        final AtomicInteger index = new AtomicInteger();
        Pane pane = createCardViewPane(field);

        pane.getChildren().addAll(getListURI(field).stream()
                .map(t -> createCardViewNode(field, t, parent, index.getAndIncrement())).filter(Objects::nonNull).toArray(Node[]::new));

        return pane;
    }

    protected Pane createCardViewPane(final EntryField field) {
        return new VBox(5);
    }

    @Override
    public Node createCardEdit(final EntryField field, final Pane parent) {
        // Created before the per-URI nodes so that each edit node can be given this container as
        // its parent.
        final Pane childPane = createCardEditChildContainer(field);
        final AtomicInteger index = new AtomicInteger();

        return createCardEdit(field, childPane, getListURI(field)
                .stream()
                .map(t -> createCardEditNode(field, t, childPane, index.getAndIncrement()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    protected Node createCardEdit(final EntryField field, final Pane childPane, final List<Node> nodes){
        // The per-URI nodes go into the child pane. The outer box holds that pane followed by the
        // optional add node.
        getChildContainerNodes(childPane).addAll(nodes);

        VBox container = new VBox(5);
        container.getChildren().add(childPane);

        var addNode = createCardEditNewNode(field, container);
        if ( addNode != null ) {
            container.getChildren().add(addNode);
            // The limit counts the children of childPane, not those of the outer container, and it
            // applies only when an add node exists.
            applyMaxValuesCountLimit(childPane, addNode, field.getTemplate());
        }
        return container;
    }

    protected void applyMaxValuesCountLimit(final Pane childPane, final Node button, final FieldTemplate template){
        int maxValues = getMaxValuesCount(template);
        if ( maxValues !=  Integer.MAX_VALUE ){
            // With maxObjects 3 the add node shows at 0 to 2 children and hides at 3. Managed
            // follows visible, so the hidden node takes no layout space.
            button.visibleProperty().bind(Bindings.size(childPane.getChildren()).lessThan(maxValues));
            button.managedProperty().bind(button.visibleProperty());
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Valid while the child container holds at least one node. The node passed must be, or
        // contain, the child_container pane.
        property.bind(Bindings.size(getChildContainerNodes(node)).isNotEqualTo(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        // The listener runs with the field on any add, remove or replacement in the child list;
        // changes inside a child node do not trigger it.
        getChildContainerNodes(node).addListener((ListChangeListener<Object>) c -> listener.call(field));
    }

    protected void deleteCardEditNode(final Node editNode, final Node childNode){
        getChildContainerNodes(editNode).remove(childNode);
    }

    protected Pane findChildContainer(Node editNode){
        // Node.lookup tests the node itself before its descendants, so either the outer edit
        // container or the child container itself may be passed. It returns null if no node has
        // that id.
        return (Pane) editNode.lookup("#child_container");
    }

    protected ObservableList<Node> getChildContainerNodes(final Node editNode){
        return getChildContainerNodes(findChildContainer(editNode));
    }

    protected ObservableList<Node> getChildContainerNodes(final Pane childContainer){
        return childContainer.getChildren();
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        super.saveCardEdit(node, field);
        final Pane childContainer = findChildContainer(node);
        // A missing child container gives a null stream, which clears the field content in
        // saveURI.
        saveURI(field, childContainer != null ?
                getCurrentEditUriStream(childContainer).map(uri -> customizeURIForSave(field, uri)) : null);
    }

    protected Stream<URI> getCurrentEditUriStream(final Pane childContainer){
        // Every child node must carry its URI as user data, because the cast here assumes it.
        return getChildContainerNodes(childContainer).stream().map(n -> ((URI)n.getUserData()));
    }

    public URI customizeURIForSave(EntryField field, URI uri) {
        // Hook applied to each URI before saveURI.
        return uri; //by default do nothing
    }

    protected final Pane createCardEditChildContainer(final EntryField field){
        // Final so that the child_container id, which every lookup depends on, is set after any
        // subclass customisation.
        final Pane pane = createCardEditChildContainerInt(field);
        setEditWidth(field, pane);
        pane.setId("child_container");
        return pane;
    }

    protected Pane createCardEditChildContainerInt(final EntryField field){
        return  new VBox(5);
    }


    protected abstract Node createCardEditNode(final EntryField field, final URI uri, final Pane parent, final int index);
    protected abstract Node createCardViewNode(final EntryField field, final URI uri, final Pane parent, final int index);
    protected abstract Node createCardEditNewNode(final EntryField field, final Pane parent);


    public static class CloudURL extends GenericUrl {
        @Key("u")
        long uid;
        @Key("p")
        String path;
        @Key("b")
        String blobKey;
        @Key("h")
        String hash;
        @Key("s")
        String servingURL;
        @Key("l")
        long size;

        public CloudURL(URI uri) {
            super(uri);
        }

        public CloudURL(String path, long uid) {
            // Only uid and path are set. blobKey stays null, so getBlobURL takes the uid form.
            super(URI.create("cloud://blob?"));
            set("u", uid);
            set("p", path);
        }

        public CloudURL(FieldValueModel3.RemoteFileModel3 remoteFile) {
            super(URI.create("cloud://blob?"));
            set("u", remoteFile.mUID);
            set("l", remoteFile.mSize);
            set("p", remoteFile.mPath);
            // Optional attributes are left out of the query when they are null.
            if ( remoteFile.mHash != null ) set("h", remoteFile.mHash);
            if ( remoteFile.mBlobKey != null ) set("b", remoteFile.mBlobKey);
            if ( remoteFile.mServingURL != null ) set("s", remoteFile.mServingURL);
        }

        public String getBlobURL(final String libUUID){
            // A blob key, when present, is sent alone. Otherwise the uid is sent with lib set to
            // "base64" followed by the Base64 of the library UUID's bytes, form-escaped so that
            // characters such as + and = survive in the query.
            if ( this.blobKey != null ) {
                return MementoAPI.GET.getMementoCloudBlobURL() + "?blob=" + blobKey;
            } else {
                return MementoAPI.GET.getMementoCloudBlobURL() + "?uid=" + uid +
                        "&lib=base64" + UrlEscapers.urlFormParameterEscaper().escape(Base64.getEncoder().encodeToString(libUUID.getBytes()));
            }
        }

        public String getURL(final String sizePattern, final String libUUID){
            // A local file at the stored path comes first. Next is the serving URL with a size
            // suffix: pattern "200" appends "=s200". Last is the blob URL. A null sizePattern
            // skips the serving URL even when one is set.
            File file = new File(this.path);
            if (file.exists()) { //cache file
                return file.getPath();
            } else {
                if ( servingURL != null && sizePattern != null ) {
                    return servingURL + "=s" + sizePattern;
                } else {
                    return getBlobURL(libUUID);
                }
            }
        }

        public long getSize() {
            return size;
        }
    }

    protected boolean isCloudUri(final URI uri) {
        // The comparison is case-sensitive and accepts a null scheme, so a URI with no scheme is
        // not a cloud URI.
        return StringUtils.equals(uri.getScheme(), "cloud");
    }

    protected void addContextMenu(final Pane parent, final Node editNode) {
        // The menu is built once per edit node and reused for every request.
        ContextMenu contextMenu = createEditContextMenu(parent, editNode);
        editNode.setOnContextMenuRequested(e -> contextMenu.show(editNode, e.getScreenX(), e.getScreenY()));
    }

    protected ContextMenu createEditContextMenu(final Pane parent, final Node editNode) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem deleteItem = new MenuItem(CommonStrings.getString("delete"));
        // parent stands in as the edit node, so the lookup finds child_container at or below
        // parent and removes this node from it. That removal fires the change listener and updates
        // the count bindings.
        deleteItem.setOnAction(event -> deleteCardEditNode(parent, editNode));
        contextMenu.getItems().add(deleteItem);
        return contextMenu;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, final ILibraryFieldsGetter controller) {
        // Required and description are always offered; unique and readonly are offered only when
        // the subclass reports support for them.
        FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder().addRequired(template);
        if ( isCanBeUnique() ){
            propertiesBuilder.addUnique(template);
        }
        if ( isCanBeReadonly() ) {
            propertiesBuilder.addReadonly(template);
        }
        propertiesBuilder.addDescription(template);
        return propertiesBuilder.build();
    }

    protected URI getCloudUri(final EntryField field, final URI uri){
        FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(uri.getPath());
        // Returns null when no remote file on the field matches the URI path.
        return rf != null ? new CloudURL(rf).toURI() : null;
    }

    public static class URIBaseFieldJsonOptionsBase extends FieldJsonOptionBase {
        /**
         * Integer.MAX_VALUE means no limit, and applyMaxValuesCountLimit skips the binding for it.
         */
        public int maxObjects = Integer.MAX_VALUE;

        public URIBaseFieldJsonOptionsBase setMaxObjects(int maxObjects) {
            this.maxObjects = maxObjects;
            return this;
        }
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return URIBaseFieldJsonOptionsBase.class;
    }

    protected int getMaxValuesCount(final FieldTemplate template){
        return getURIBaseFieldJsonOptions(template).maxObjects;
    }

    protected URIBaseFieldJsonOptionsBase getURIBaseFieldJsonOptions(final FieldTemplate template){
        // The cast assumes getJsonOptions returns an instance of the class named by
        // getJsonOptionsClass, or of a subclass.
        return (URIBaseFieldJsonOptionsBase)getJsonOptions(template);
    }

}
