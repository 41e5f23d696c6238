/*
 * Provides the location field type: each value is a list of coordinates with an optional address,
 * stored as URIs with the map authority and turned back into MapObject instances by fromUri. View
 * and edit cards, table cells, popups and the card map all render those objects, and the map
 * widget is built by one shared createMapView that adds markers only after the map has loaded.
 * Per-template settings (linked address text field, current location by default) live as JSON in
 * the template's string content. Each setter reads these settings, changes one value and writes
 * them back. Text, report, script, CSV and SQL shadow-column outputs all start from getObjects.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.Popover;

import com.dlsc.gmapsfx.javascript.object.Marker;
import com.dlsc.gmapsfx.javascript.object.MarkerOptions;
import com.google.common.net.UrlEscapers;
import com.google.gson.annotations.SerializedName;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.controllers.LocationDialogController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MapFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.MapFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LocationDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.ui.table.MapTableCell;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import de.saring.leafletmap.ColorMarker;
import de.saring.leafletmap.ControlPosition;
import de.saring.leafletmap.LatLong;
import de.saring.leafletmap.LeafletMapView;
import de.saring.leafletmap.MapConfig;
import de.saring.leafletmap.ScaleControlConfig;
import de.saring.leafletmap.ZoomControlConfig;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.SegmentedButton;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class MapFieldController extends ObjectFieldControllerBase<MapFieldController.MapObject> implements IImportedField {
    private static final Logger log = Logger.getLogger(MapFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.location";
    }
    @Override
    protected MapObject getURIObject(URI uri) {
        // Only URIs whose authority is the map authority become objects; anything else, and a URI
        // that fromUri cannot parse, yields null.
        return uri != null && isMapUri(uri) ? MapObject.fromUri(uri) : null;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected URI parseStringUri(String strURI) {
        // Empty input means no location, so no URI is built.
        if (StringUtils.isEmpty(strURI)) {
            return null;
        }
        //if new format - just parse uri
        if (strURI.contains("com.ixvara.droidbase.map")) {
            return super.parseStringUri(strURI);
        }
        //else try plain coordinates: lat,lng or lat:lng
        MapObject mapObject = null;
        if (strURI.contains(",")) {
            mapObject = MapObject.fromLatLng(strURI, ",");
        } else if (strURI.contains(":")) {
            mapObject = MapObject.fromLatLng(strURI, ":");
        }
        return mapObject != null ? mapObject.toURI() : null;
    }

    @Override
    public String getStringValue(EntryField field) {
        // When a separate text field holds the address, only coordinates are output here so the
        // address is not written twice.
        boolean haveAddressField = getMapFieldOptions(field.getTemplate()).addressFieldIndex != -1;
        return getObjects(field).stream().map(o -> haveAddressField ? o.getFormattedLatLng() : o.getTitle())
                .map(s -> s.replaceAll("\n", " "))
                .collect(Collectors.joining("\n"));
    }

    @Override
    protected Node createObjectViewNode(EntryField field, MapObject obj, Pane parent) {
        var title = new Label(obj.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);
        // With a linked address field the address label is hidden and unmanaged, so it takes no
        // layout space; index -1 means no link.
        if (getMapFieldOptions(field.getTemplate()).addressFieldIndex >= 0) {
            title.setVisible(false);
            title.setManaged(false);
        }

        var latlngLabel = new HyperlinkLabel("[" + obj.getFormattedLatLng() + "]");
        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setOnAction(event -> openInBrowser(obj));

        return new VBox(title, latlngLabel);
    }

    private void openInBrowser(MapObject obj) {
        // The same coordinate string is sent as both the map centre (ll) and the search query (q),
        // so the page centres on the point and marks it.
        URIUtils.openURI("https://maps.google.com/maps?ll=" + URIUtils.encodeURLSafe(obj.getFormattedLatLng())
                + "&q=" + URIUtils.encodeURLSafe(obj.getFormattedLatLng()));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        ToggleButton list = new ToggleButton(CommonStrings.getString("locations"));
        list.getStyleClass().add("first");
        list.setMinWidth(100);
        ToggleButton map = new ToggleButton(CommonStrings.getString("map"));
        map.getStyleClass().add("last");
        map.setMinWidth(100);
        SegmentedButton segmentButtons = new SegmentedButton(list, map);

        var vbox = new VBox(3, segmentButtons);
        // Each selection change removes the child below the buttons (index 1) and builds a fresh
        // list or map view. If neither toggle is selected, the area stays empty.
        segmentButtons.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (vbox.getChildren().size() > 1) {
                vbox.getChildren().remove(1);
            }
            if (newValue == list) {
                vbox.getChildren().add(super.createCardView(field, parent));
            } else if (newValue == map) {
                vbox.getChildren().add(createMapView(field, parent));
            }
        });

        // Selecting the list toggle after the listener is attached fires that listener, which
        // builds the first view; selecting it before would leave only the buttons.
        list.setSelected(true);

        return vbox;
    }

    private LeafletMapView createMapView(EntryField field, Pane pane) {
        return createMapView(field.getTemplate(), () -> getObjects(field), pane);
    }

    /**
     * The supplier is read only once the map has loaded, so the markers show the objects as they
     * are at that moment, not when the view was created.
     */
    private LeafletMapView createMapView(FieldTemplate field, Supplier<List<MapObject>> objectSupplier, Pane parent) {
        int size = 300;
        LeafletMapView mapView = new LeafletMapView();
        mapView.setMaxSize(size, size);
        mapView.prefWidth(size);
        mapView.prefHeight(size);
        // The width is bound to the parent, so the map shrinks with a narrow container but never
        // grows past the 300 maximum.
        mapView.maxWidthProperty().bind(parent.widthProperty());

        // displayMap loads the map asynchronously. The base layer saved for this library under
        // "entry_view_map_layout" is restored, or the empty-string default is used.
        CompletableFuture<Worker.State> displayState = mapView.displayMap(
                new MapConfig(MapConfig.Companion.defaultLayers(),
                        new ZoomControlConfig(false, ControlPosition.BOTTOM_LEFT),
                        new ScaleControlConfig(false, ControlPosition.BOTTOM_LEFT, true),
                        new LatLong(LocationDialogController.defaultCenter.lat, LocationDialogController.defaultCenter.lng),
                        Database.DB.libraryOptionsString(field.getLibUUID()).getOrDefault("entry_view_map_layout", ""))
        );

        displayState.whenComplete((state, throwable) -> {
            // Markers and the layer listener are set up only when loading succeeded; on failure or
            // error the map stays empty.
            if (state == Worker.State.SUCCEEDED) {
                mapView.setLayerChangeListener(s -> {
                    // Changing the base layer saves it to the library options, so every later map
                    // for this library opens with the same layer.
                    Database.DB.libraryOptionsString(field.getLibUUID()).put("entry_view_map_layout", s);
                    return null;
                });

                List<MapObject> mapObjects = objectSupplier.get();
                mapObjects.forEach(mapObject -> mapView.addMarker(
                        new LatLong(mapObject.getLat(), mapObject.getLng()), mapObject.getTitle(),
                        mapObject.getTitle(), ColorMarker.RED_MARKER.getIconName(),
                        UUID.randomUUID().toString(), false)
                );
                // Several markers are framed together; a single one is centred at zoom 16; with
                // none the view keeps the default centre from the location dialog controller.
                if (mapObjects.size() > 1) {
                    mapView.fitBonds();
                } else if (mapObjects.size() == 1) {
                    mapView.setView(new LatLong(mapObjects.get(0).getLat(), mapObjects.get(0).getLng()), 16);
                }
            }
        });

        return mapView;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button selectButton = new Button(CommonStrings.getString("add_location"), new FontIcon("fth-map-pin"));
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);
        selectButton.setMinWidth(110);
        selectButton.setOnAction(event -> openSelectLocationDialog(field, parent));
        return selectButton;
	}

    private void openSelectLocationDialog(EntryField field, Pane parent) {
        // Blocks until the dialog closes; cancelling yields an empty list, and then nothing is
        // added.
        List<MapObject> result = openSelectLocationDialog(field.getTemplate().getTitle(), parent);

        Pane childPane = findChildContainer(parent);
        result.forEach(m -> {
            // The current child count is passed as the index, so objects picked in one dialog are
            // numbered in order after the existing ones.
            childPane.getChildren().add(createCardEditNode(field, m.toURI(), childPane, childPane.getChildren().size()));
            int addressFieldIndex = getMapFieldOptions(field.getTemplate()).addressFieldIndex;
            // The address text field is rewritten after each added object; since it is rebuilt
            // from all edited objects, the final text covers the whole list.
            if (addressFieldIndex >= 0) {
                updateAddressFieldValue(parent, field.getTemplate().getLibUUID(), addressFieldIndex);
            }
        });
    }

    @NotNull
    private List<MapObject> openSelectLocationDialog(String title, Node parent) {
        LocationDialog dialog = new LocationDialog();
        dialog.setTitle(title);
        // The parent must already be in a scene with a window, because that window becomes the
        // dialog's owner.
        dialog.initOwner(parent.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);

        dialog.showAndWait();

        List<MapObject> result = dialog.getResult();
        // A null result from a cancelled dialog becomes an empty list, so callers can iterate
        // without a null check.
        return ListUtils.emptyIfNull(result);
    }

    private void updateAddressFieldValue(Pane parent, String libUUID, int addressFieldIndex) {
        // The linked field is looked up by its field number. Its edit node is updated only if that
        // field is a string field and has a node in the current edit layout.
        FieldTemplate field = ModelUtils.getFieldByIndex(libUUID, addressFieldIndex);
        if (field != null && field.getController() instanceof StringFieldController) {
            Node fieldNode = getEditEntryLayoutBuilder(parent).getFieldNode(field.getUuid());
            if (fieldNode != null) {
                // The node is cast to a text input, so its address text can be replaced directly.
                TextInputControl textField = (TextInputControl)fieldNode;
                // Addresses of all edited objects are joined with a blank line between them, e.g.
                // two locations give "A\n\nB".
                textField.setText(getEditedObjects(parent).stream()
                        .map(MapObject::getAddress).collect(Collectors.joining("\n\n")));
            }
        }
    }

    @Override
    public String getCode() {
        return "ft_map";
    }

    private boolean isMapUri(URI uri) {
        // StringUtils.equals accepts a null authority and then returns false.
        return StringUtils.equals(uri.getAuthority(), "com.ixvara.droidbase.map");
    }

    @Override
    public IFieldParser getFieldParser() {
        // Each object parsed from a CSV value is turned into its URI before it is saved, so
        // imported values use the same storage form as edited ones.
        return new MapFieldParser((field, mapObjects) -> saveURI(field, mapObjects.stream().map(MapObject::toURI)));
    }

    /**
     * One location: latitude, longitude, an optional address and an integer source code, all
     * carried by its content URI.
     */
    public static class MapObject implements ITitledObject {
        public static final String AUTHORITY = "com.ixvara.droidbase.map";

        private String address;
        private double lat = 0;
        private double lng = 0;
        /**
         * Only carried through the URI here; fromLatLng and the constructors leave it at 0.
         */
        private int source = 0;

        public MapObject(com.dlsc.gmapsfx.javascript.object.LatLong coord, String address) {
            super();
            lat = coord.getLatitude();
            lng = coord.getLongitude();
            this.address = address;
        }

        public MapObject(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public MapObject(double lat, double lng, String address) {
            this.lat = lat;
            this.lng = lng;
            this.address = address;
        }

        public MapObject() {
        }

        public String getAddress() {
            return address;
        }

		public URI toURI() {
            StringBuilder strUri = new StringBuilder();
            strUri.append("content://").append(AUTHORITY).append("/");
            strUri.append(lat).append(",").append(lng).append(",").append(source);
            if (address != null) {
                // The path-segment escaper encodes "/" inside the address, so the address cannot
                // be mistaken for extra path segments.
                strUri.append("/").append(UrlEscapers.urlPathSegmentEscaper().escape(address));
            }
            return URI.create(strUri.toString());
		}

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public static MapObject fromUri(URI uri) {
            try {
                MapObject map = new MapObject();
                // getPath decodes escapes, so for the URI above the path is "/12.5,30.1,0/Main St"
                // and splitting gives "", "12.5,30.1,0" and "Main St". The limit of 3 keeps a
                // decoded "/" inside the address in the last part.
                String[] paths = uri.getPath().split("/", 3);

                String[] coordSegments = paths[1].split(",");
                map.lat = Double.parseDouble(coordSegments[0]);
                map.lng = Double.parseDouble(coordSegments[1]);
                // All three coordinate parts are required; a missing source or non-numeric text
                // throws, which is logged, and null is returned.
                map.source = Integer.parseInt(coordSegments[2]);
                // An empty trailing segment leaves the address null, so getTitle falls back to
                // coordinates.
                if (paths.length > 2 && !paths[2].isEmpty()) {
                    map.address = paths[2];
                }
                return map;
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse map object uri: " + uri.toString(), e);
                return null;
            }
        }

        /**
         * The delimiter is passed to String.split as a regular expression; "," and ":" match
         * themselves. Parts after the second are ignored, and fewer than two parts (e.g. "12.5,"
         * since trailing empty parts are dropped) returns null.
         */
        public static MapObject fromLatLng(String str, String deimiter) {
            String[] coords = str.split(deimiter);
            if (coords.length >= 2) {
                var mapObject = new MapObject();
                mapObject.lat = Double.parseDouble(coords[0]);
                mapObject.lng = Double.parseDouble(coords[1]);
                return mapObject;
            }
            return null;
        }

        public String getFormattedLatLng() {
            return getFormattedLatLng(", ");
        }

        public String getFormattedLatLng(String delimiter) {
            // new BigDecimal(double) keeps the exact binary value, and scale 7 with rounding mode
            // 4 (half up) fixes seven decimals: 12.5 and 30.1 give "12.5000000, 30.1000000".
            StringBuilder str = new StringBuilder().append(new BigDecimal(lat).setScale(7, 4).toPlainString())
                    .append(delimiter).append(new BigDecimal(lng).setScale(7, 4).toPlainString());
            return str.toString();
        }

        @Override
        public String getTitle() {
            // Falls back to coordinates so an object without an address still has a readable
            // label.
            return address != null ? address : getFormattedLatLng();
        }

        public LatLng getLatLong() {
            return new LatLng(lat, lng);
        }

        /**
         * Builds a gmapsfx marker; the hover title is set only when an address exists.
         */
        public Marker createMarker() {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new com.dlsc.gmapsfx.javascript.object.LatLong(lat, lng));
            if (address != null) {
                markerOptions.title(address);
            }
            return new Marker(markerOptions);
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    @Override
    public IFieldExporter getExporter() {
        return new MapFieldExporter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Only fields whose controller is exactly StringFieldController are offered; subclasses
        // are excluded by the class equality test.
        var templates = getTextFieldsForAddress(controller);
        MapFieldOptions mapFieldOptions = getMapFieldOptions(template);
        int addressFieldIndex = mapFieldOptions.addressFieldIndex;
        // The stored option holds a field number, so the current choice is matched by number; no
        // match shows the none item.
        FieldTemplate addressField = templates.stream()
                .filter(t -> t.getNumber().intValue() == addressFieldIndex).findFirst().orElse(null);

        ObservableList<ITitledObject> addressFieldChoiceItems = FXCollections.observableArrayList(templates);
        // The none item sits at index 0, so the address link can be removed.
        addressFieldChoiceItems.add(0, SingleChoiceFieldPropertyItem.noneItem);

        boolean currentLocatoinByDefault = mapFieldOptions.currentByDefault;
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("address_field", ITitledObject.class,
                        addressField != null ? addressField : SingleChoiceFieldPropertyItem.noneItem,
                        af -> setMapAddressField(template, af instanceof FieldTemplate ? (FieldTemplate)af : null),
                        addressFieldChoiceItems, new TitledObjectStringConverter<>()))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .add("current_location", Boolean.class, currentLocatoinByDefault, b -> setCurrentLocationByDefault(template, b))
                .addDescription(template)
                .build();
    }

    private List<FieldTemplate> getTextFieldsForAddress(ILibraryFieldsGetter controller) {
        return new ArrayList<>(controller.getFields().stream()
                .filter(t -> t.getController().getClass().equals(StringFieldController.class))
                .collect(Collectors.toList()));
    }

    private MapFieldOptions getMapFieldOptions(FieldTemplate template) {
        // Empty content means options were never saved, so defaults apply: fast true, no address
        // field (-1), current location off.
        return StringUtils.isEmpty(template.getContent().getStringContent()) ? new MapFieldOptions() :
                ModelUtils.gson.fromJson(template.getContent().getStringContent(), MapFieldOptions.class);
    }

    private void saveMapFieldOptions(FieldTemplate template, MapFieldOptions options) {
        // The whole options object is serialized again, so values not changed by the caller are
        // kept.
        template.getContent().setStringContent(ModelUtils.gson.toJson(options));
    }

    private void setCurrentLocationByDefault(FieldTemplate template, boolean value)  {
        MapFieldOptions options = getMapFieldOptions(template);
        options.currentByDefault = value;
        saveMapFieldOptions(template, options);
    }

    private void setMapAddressField(FieldTemplate template, FieldTemplate addressField) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.addressFieldIndex = addressField != null ? addressField.getNumber() :-1;
        saveMapFieldOptions(template, options);
    }

    /**
     * Stored as JSON in the template content under the short names given by SerializedName, e.g.
     * {"fast":true,"address":-1,"current_by_default":false}.
     */
    public static class MapFieldOptions {
        @SerializedName("fast")
        public boolean fast = true;
        @SerializedName("address")
        public int addressFieldIndex = -1;
        @SerializedName("current_by_default")
        public boolean currentByDefault = false;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Each script object gets the scope as parent and its prototype, so scripts can use it
        // like the scope's other objects.
        List<JSGeolocations> jsLocations = getObjects(field).stream().map(c -> new JSGeolocations(c.lat, c.lng, c.address))
                .peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope))
                .collect(Collectors.toList());
        // Links the objects into a chain, e.g. three locations give 0→1→2 and the last gets no
        // next; the caller receives only the head.
        for (int i = 0; i < jsLocations.size() - 1; i++) {
            jsLocations.get(i).setNext(jsLocations.get(i + 1));
        }
        // An entry without locations gives null rather than an empty object.
        return jsLocations.size() > 0 ? jsLocations.get(0) : null;
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Writes each stored URI on its own line, keeping the address and source that plain
        // coordinate output would lose.
        return (field, options) -> getListURI(field).stream().map(URI::toString).collect(Collectors.joining("\n"));
    }

    @Override
    public String getIconId() {
        return "mdi2m-map-marker-outline";
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ObservableList<Node> childContainerNodes = getChildContainerNodes(node);
        // Existing location nodes are removed first, so the value replaces the list instead of
        // adding to it; a value that is not a String leaves the list empty.
        childContainerNodes.clear();
        if (value instanceof String) {
            // Each line may be a full map URI or bare coordinates; lines that cannot be parsed are
            // skipped, and later lines still load.
            Stream.of(value.toString().split("\n"))
                    .map(this::parseStringUriOrNull).filter(Objects::nonNull)
                    .forEach(uri -> childContainerNodes.add(
                            createCardEditNode(field, uri, findChildContainer(node), childContainerNodes.size())));
        }
    }

    private URI parseStringUriOrNull(String line) {
        // Only NumberFormatException from non-numeric coordinates is caught here; a malformed full
        // URI from the base parser is not.
        try {
            return parseStringUri(line);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TextReportFormatter() {
            @Override
            public Object format(EntryField field, ReportTemplateBase reportTemplate) {
                boolean haveAddressField = getMapFieldOptions(field.getTemplate()).addressFieldIndex != -1;
                return getObjects(field).stream().map(o ->
                        (haveAddressField || StringUtils.isEmpty(o.getAddress()))
                                ? o.getFormattedLatLng() : o.getFormattedLatLng() + "\n" + o.getAddress())
                        .collect(Collectors.joining("\n"));
            }
        };
    }

    @Override
    protected Node createObjectEditNode(EntryField field, MapObject obj, Pane parent) {
        var node = super.createObjectEditNode(field, obj, parent);
        // "%obtain%" marks an object whose address is still to be looked up; the node showing the
        // placeholder is returned at once and swapped later.
        if ("%obtain%".equals(obj.getAddress())) {
            obtainAddressForLocation(field, node, obj);
        }
        return node;
    }

    @Override
    protected URI getObjectURI(MapObject obj) {
        // The address and source are part of the URI, so an edit node created from this URI can
        // rebuild the full object.
        return obj.toURI();
    }

    /**
     * The geocoding callback runs off the FX thread, so the UI change is posted with
     * Platform.runLater. If the result is empty, the request fails or cannot be made (the library
     * refuses the key before sending), the "%obtain%" placeholder stays as it is.
     */
    private void obtainAddressForLocation(EntryField field, Node node, MapObject obj) {
        GeoApiContext context = GoogleGeoHelper.createGeoApiContext();
        try {
            GeocodingApi.newRequest(context).latlng(obj.getLatLong())
                    .setCallback(new PendingResult.Callback<GeocodingResult[]>() {
                        @Override
                        public void onResult(GeocodingResult[] result) {
                            if (result.length > 0) {
                                Platform.runLater(() -> {
                                    // Only the first geocoding result is used.
                                    obj.address = result[0].formattedAddress;
                                    var parent = (Pane)node.getParent();
                                    // The address no longer equals "%obtain%", so building the
                                    // node again does not start another lookup.
                                    Node newNode = createObjectEditNode(field, obj, parent);
                                    // The new node carries the URI that now includes the address,
                                    // in place of the placeholder node and its URI.
                                    newNode.setUserData(obj.toURI());
                                    addContextMenu(parent, newNode);
                                    // Replacing at the old node's index keeps the location's
                                    // position in the list.
                                    parent.getChildren().set(parent.getChildren().indexOf(node), newNode);
                                });
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                        }
                    });
        } catch (IllegalStateException e) {
            // Same end as onFailure.
        }
    }

    @Override
    protected ObjectsTableCell<com.ixvara.mementofx.db.models.Entry, MapObject> createTableCell(FieldTemplate field) {
        boolean haveAddressField = getMapFieldOptions(field).addressFieldIndex != -1;
        // Table text follows getStringValue: coordinates only when a linked field holds the
        // address, otherwise the title.
        return new MapTableCell<>(TextUtils.creteStringConverter(o -> haveAddressField ? o.getFormattedLatLng() : o.getTitle()),
                (entry, mapObject, anchor) -> openInPopup(field, mapObject, anchor),
                cell -> openSelectLocationDialog(field.getTitle(), cell.getTableView()));
    }

    private void openInPopup(FieldTemplate template, MapObject mapObject, Node anchor) {
        AnchorPane parent = new AnchorPane();
        parent.setPrefSize(300, 300);
        // The popup map shows just this one object, so it is centred at zoom 16 instead of fitted
        // to bounds.
        parent.getChildren().add(createMapView(template, () -> Collections.singletonList(mapObject), parent));

        Label title = new Label(mapObject.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);
        title.setPadding(new Insets(2, 10, 0, 10));

        var latlngLabel = new HyperlinkLabel("[" + mapObject.getFormattedLatLng() + "]");
        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setPadding(new Insets(0, 10, 0, 10));
        latlngLabel.setOnAction(event -> openInBrowser(mapObject));

        // The popup stacks address, clickable coordinates and the map with 2 pixels between them;
        // with no address the title label is empty.
        var mapPopup = new Popover(new VBox(2, title, latlngLabel, parent));
        mapPopup.setTitle(template.getTitle());
        mapPopup.setArrowLocation(Popover.ArrowLocation.TOP_LEFT);
        mapPopup.show(anchor);
    }

    @Override
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        List<MapFieldController.MapObject> objects = getObjects(instance);
        // Each location becomes one JSON object, so SQL JSON functions can query the shadow
        // column.
        JSONArray array = new JSONArray();
        for (MapFieldController.MapObject obj : objects) {
            JSONObject objJson = new JSONObject();
            try {
                objJson.put("address", obj.getAddress());
                objJson.put("latitude", obj.getLat());
                objJson.put("longitude", obj.getLng());
                array.put(objJson);
            } catch (JSONException e) {
            }
        }
        // An entry without locations stores SQL NULL, not an empty array "[]".
        update.setString(columnIndex, !array.isEmpty() ? array.toString() : null);
    }

    @Override
    public String getShadowTypeComment(FieldTemplate template) {
        // Describes the JSON layout written by setShadowValue for people reading the database
        // directly.
        return "This column contains a JSON array where each element is a JSON object with the following possible properties: address, latitude, longitude. You can utilize SQLite's JSON functions to query the data stored in this column.";
    }
}
