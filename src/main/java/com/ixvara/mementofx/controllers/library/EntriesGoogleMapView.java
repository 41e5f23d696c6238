/*
 * Shows a library's entries as markers on a gmapsfx Google map and keeps the selected entry in
 * step with marker clicks. Markers need both the map and the list of map fields. mapInitialized
 * creates the map and sets mapReady in its ready callback, onLoadEntries computes the fields, and
 * whichever finishes second calls buildMarkers. Markers are kept per entry UUID, so removing an
 * entry from the observed list drops only that entry's markers. A marker click selects the entry
 * and opens an info window, a double click edits it, a right click shows the context menu, and a
 * double click on the map starts a new entry at that spot.
 */
package com.ixvara.mementofx.controllers.library;

import com.dlsc.gmapsfx.MapComponentInitializedListener;
import com.dlsc.gmapsfx.javascript.event.UIEventType;
import com.dlsc.gmapsfx.javascript.object.GoogleMap;
import com.dlsc.gmapsfx.javascript.object.InfoWindow;
import com.dlsc.gmapsfx.javascript.object.InfoWindowOptions;
import com.dlsc.gmapsfx.javascript.object.LatLong;
import com.dlsc.gmapsfx.javascript.object.MapOptions;
import com.dlsc.gmapsfx.javascript.object.MapTypeIdEnum;
import com.dlsc.gmapsfx.javascript.object.Marker;
import com.dlsc.gmapsfx.javascript.object.MarkerOptions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.map.GoogleLatLongBounds;
import com.ixvara.mementofx.map.GoogleMapOptions;
import com.ixvara.mementofx.map.MyGoogleMapView;
import com.ixvara.mementofx.map.SVGMarkerIcon;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.paint.Color;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EntriesGoogleMapView implements IEntriesView, MapComponentInitializedListener {

    private static final Logger log = Logger.getLogger(EntriesGoogleMapView.class.getName());

    private GoogleMap map;
    private MyGoogleMapView googleMapView;
    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();
    private ObservableList<Entry> entries;
    private List<String> mapFields;
    private LibraryAccessManager accessManager;
    private LocalLibrary library;
    private boolean fitBounds = false;
    private FieldTemplate colorField;
    private ContextMenu contextMenu;
    private boolean mapReady;

    /**
     * The view starts hidden and registers itself so that mapInitialized is called once the map
     * component is set up.
     */
    public EntriesGoogleMapView() {
        googleMapView = new MyGoogleMapView();
        googleMapView.addMapInitializedListener(this);
        googleMapView.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries,LocalLibrary library, final LibraryAccessManager accessManager) {
        this.entries = entries;
        this.accessManager = accessManager;
        this.library = library;
        // Only removals are handled here; added entries get markers only when buildMarkers runs
        // again.
        this.entries.addListener((ListChangeListener<Entry>) c -> {
            while (c.next()) {
                c.getRemoved().forEach(this::removeMarkers);
            }
        });
        return googleMapView;
    }

    private void removeMarkers(Entry entry) {
        // map stays null until mapInitialized runs, so an earlier removal only updates the
        // selection.
        if(map != null)
            map.removeMarkers(markers.get(entry.getUUID()));
        if(entry.equals(selectedEntry.get()))
            selectedEntry.set(null);
        selectedEntries.remove(entry);
    }

    private MapOptions createMapOptions() {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        // A fixed centre at zoom 2 is used until the first buildMarkers fits the view to the
        // markers.
        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .center(new LatLong(35.76172, -38.043604))
                .overviewMapControl(false)
                .panControl(false)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(true)
                .zoom(2);
        return mapOptions;
    }

    @Override
    public synchronized void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments, CustomView customView) {
        // Collects the UUIDs of the fields whose controller is a MapFieldController. An empty list
        // means no markers and also disables creating entries by double click.
        mapFields = fields.values().stream()
                .filter(f -> f.getController() instanceof MapFieldController)
                .map(FieldTemplate::getUuid).collect(Collectors.toList());
        // Picks the first field marked as entry color whose controller can supply colors, or null.
        // A null here makes markers use letter labels instead of colored icons.
        colorField = fields.values().stream()
                .filter( f -> f.isEntryColor() && ((f.getController() instanceof IColoredField)))
                .findFirst().orElse(null);
        this.contextMenu = contextMenu;
        // If the map is not ready yet, the ready listener set in mapInitialized uses the stored
        // mapFields.
        if(map != null && mapReady)
            buildMarkers(mapFields);
    }

    /**
     * Shares the monitor with onLoadEntries, so a build started by the ready listener and one
     * started by onLoadEntries cannot interleave.
     */
    private synchronized void buildMarkers(List<String> mapFields) {
        googleMapView.restoreScriptEngine();

        GoogleLatLongBounds bounds = new GoogleLatLongBounds();

        // Rebuilds from scratch: every marker is cleared from both the map and the multimap before
        // the entries are walked again.
        map.clearMarkers();
        markers.clear();
        for(Entry e : entries) {
            for (String fieldUUID : mapFields) {
                EntryField field = e.getField(fieldUUID);
                if (field != null) {

                    // Each map object in a non-empty map field extends the bounds and becomes one
                    // marker. An entry with two map fields, or with several objects, therefore
                    // gets several markers under its UUID.
                    if (!field.isEmptyValue()) {
                        ((MapFieldController) field.getController()).getObjects(field).stream()
                                .peek(mo -> bounds.extend(new LatLong(mo.getLatLong().lat, mo.getLatLong().lng)))
                                .map(mo -> createMarker(e, mo))
                                .peek(m -> markers.put(e.getUUID(), m))
                                .forEach(map::addMarker);
                    }
                }
            }
        }

        // The camera moves only on the first build after fitBounds is reset, so later rebuilds
        // keep the current view. Two or more points fit the bounds, exactly one point is centred
        // at zoom 8, and with no points the view stays as it is.
        if(!fitBounds) {
            if (bounds.getCountPoints() > 1) {
                map.fitBounds(bounds);
            } else if (bounds.getCountPoints() == 1) {
                map.setCenter(bounds.getCenter());
                map.setZoom(8);
            }

            // Set even when no point was found, so an empty first build also blocks fitting until
            // onChangeStatusFilter.
            fitBounds = true;
        }
    }

    /**
     * Holds the info windows opened by marker clicks, so closeInfoWindows can close all of them.
     */
    private List<InfoWindow> openedInfoWindow = new ArrayList<>();
    /**
     * Maps an entry UUID to all of its markers, so removeMarkers drops them together.
     */
    private Multimap<String, Marker> markers = HashMultimap.create();

    private Marker createMarker(final Entry entry, MapFieldController.MapObject mapObj) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLong(mapObj.getLatLong().lat, mapObj.getLatLong().lng));
        markerOptions.title(entry.getTitle());

        // A color field takes precedence over labels. It gives an SVG icon in the entry's color,
        // or red when the entry has no color value, and no label.
        if(colorField != null) {
            Integer colorInt = ((IColoredField) colorField.getController()).getColor(entry.getField(colorField.getUuid()));
            Color color = colorInt != null ? ColorUtils.colorFromInt(colorInt) : Color.RED;
            markerOptions.getJSObject().setMember("icon", new SVGMarkerIcon(color).getJSObject());
        }
        else if (entry.getTitle().length() > 0) {
            markerOptions.label(entry.getTitle().substring(0, 1).toUpperCase());
        }

        final Marker marker = new Marker(markerOptions);

        // Selects the entry and shows its HTML-escaped title, hint and address, if there is one.
        // Earlier windows are closed first so only this one stays open, and the map is centred on
        // this marker's location.
        map.addUIEventHandler(marker, UIEventType.click, (JSObject obj) -> {
            googleMapView.restoreScriptEngine();

            selectMarker(entry);

            String content = "<b>"+StringEscapeUtils.escapeHtml4(entry.getTitle())+"</b><br>"+StringEscapeUtils.escapeHtml4(entry.getHint());
            if(StringUtils.isNotEmpty(mapObj.getAddress())) {
                content += "<hr>"+StringEscapeUtils.escapeHtml4(mapObj.getAddress());
            }

            InfoWindow infoWindow = new InfoWindow(new InfoWindowOptions().content(content));
            closeInfoWindows();
            openInfoWindow(marker, infoWindow);

            map.setCenter(new LatLong(mapObj.getLatLong().lat, mapObj.getLatLong().lng));
        });

        map.addUIEventHandler(marker, UIEventType.dblclick, (JSObject obj) -> {
            // Opens whatever getSelectedEntry holds, and only when the user has edit rights.
            if(accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, getSelectedEntry().get());
            }
        });

        map.addUIEventHandler(marker, UIEventType.rightclick, (JSObject obj) -> {
            googleMapView.restoreScriptEngine();

            selectMarker(entry);

            // The event's latLng becomes a point relative to the map view. The view's screen
            // location is then added to get screen coordinates for the menu.
            LatLong latLng = new LatLong((JSObject) obj.getMember("latLng"));
            Point2D point = map.fromLatLngToPoint(latLng);

            Point2D mapViewLocation = UIUtils.getScreenLocation(googleMapView);
            contextMenu.show(googleMapView.getScene().getWindow(), point.getX() + mapViewLocation.getX(), point.getY() + mapViewLocation.getY());
        });

        return marker;
    }

    /**
     * Replaces any earlier selection, so the list holds only this entry.
     */
    private void selectMarker(Entry entry) {
        selectedEntry.set(entry);
        selectedEntries.clear();
        selectedEntries.add(entry);
    }

    private void openInfoWindow(Marker marker, InfoWindow infoWindow) {
        infoWindow.open(map, marker);
        openedInfoWindow.add(infoWindow);
    }

    public void closeInfoWindows() {
        openedInfoWindow.forEach(InfoWindow::close);
        openedInfoWindow.clear();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void refresh(Entry entry) {

    }

    @Override
    public void select(int index, String entryUUID) {

    }

    @Override
    public void selectAll() {

    }

    @Override
    public void clearSelection() {

    }

    /**
     * Returns the map view's own property, so binding it shows or hides the map directly.
     */
    @Override
    public BooleanProperty visible() {
        return googleMapView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void setVisible(boolean visible) {
        googleMapView.setVisible(visible);
    }

    @Override
    public void mapInitialized() {
        log.info("Google Map has been initialized");
        googleMapView.restoreScriptEngine();

        // Registered before createMap. If onLoadEntries has not run yet, mapFields is null and
        // only mapReady is set; onLoadEntries then builds the markers later.
        googleMapView.addMapReadyListener(() -> {
            if(mapFields != null) {
                buildMarkers(mapFields);
            }
            mapReady = true;
        });

        map = googleMapView.createMap(createMapOptions());

        // A double click on the map creates an entry only when the library has a map field and the
        // user may create entries.
        map.addUIEventHandler(UIEventType.dblclick, (JSObject obj) -> {
            LatLong latLng = new LatLong((JSObject) obj.getMember("latLng"));
            if(mapFields != null && mapFields.size() > 0) {
                if (accessManager.canCreate().get()) {
                    createNewEntryByLocation(latLng);
                }
            }
        });
    }

    private void createNewEntryByLocation(LatLong latLng) {
        // placeholder address for a location picked on the map
        MapFieldController.MapObject mapObject = new MapFieldController.MapObject(latLng, "%obtain%");

        // The new entry starts with all of the library's fields, and only the first map field gets
        // the clicked location as a URI. It is handed to the editor and not added to entries here.
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        entry.getField(mapFields.get(0)).getContent().setStringContent(mapObject.toURI().toString());

        MementoApp.app.openEditEntry(library, entry);
    }

    @Override
    public void onChangeStatusFilter() {
        // The next buildMarkers will fit the camera to the markers again.
        fitBounds = false;
    }

}
