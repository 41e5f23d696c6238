/*
 * Shows library entries as markers on a Leaflet map embedded in JavaFX. init starts loading the
 * map asynchronously. onLoadEntries records which fields hold locations and which field colors
 * markers; markers are built either there, if the map is already loaded, or later in onMapReady,
 * so the two calls can arrive in either order. Marker ids are tracked per entry UUID and shared by
 * building, removal and the click listeners. The map has no selection model, so selection is held
 * locally, and list-style calls such as select and refresh do nothing. The chosen map layer and
 * marker clustering are saved per library in the database options.
 */
package com.ixvara.mementofx.controllers.library;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import de.saring.leafletmap.ColorMarker;
import de.saring.leafletmap.ControlPosition;
import de.saring.leafletmap.LatLong;
import de.saring.leafletmap.LeafletMapView;
import de.saring.leafletmap.MapConfig;
import de.saring.leafletmap.ScaleControlConfig;
import de.saring.leafletmap.ZoomControlConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class EntriesMapView implements IEntriesView {
    private final static Logger log = Logger.getLogger(EntriesMapView.class.getName());
    private final LeafletMapView mapView;
    /**
     * Local selection, changed only by marker clicks and entry removals.
     */
    private ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();
    private ObservableList<Entry> entries;
    private List<String> mapFields;
    private LibraryAccessManager accessManager;
    private LocalLibrary library;
    /**
     * True once the viewport has been positioned after a build; onChangeStatusFilter resets it so
     * the next build recenters the map.
     */
    private boolean fitBounds = false;
    private FieldTemplate colorField;
    private ContextMenu contextMenu;
    /**
     * Set once the map page has loaded successfully; decides whether onLoadEntries draws markers
     * at once.
     */
    private boolean mapReady;
    /**
     * Caches color hex to icon name, so each color's icon is registered with the map only once.
     */
    private Map<String, String> colorIcons = new HashMap<>();

    public EntriesMapView() {
        mapView = new LeafletMapView();
        mapView.setVisible(false);
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.accessManager = accessManager;
        this.library = library;

        // Only removals are handled here; new entries get markers on the next buildMarkers call.
        this.entries.addListener((ListChangeListener<Entry>) c -> {
            while (c.next()) {
                c.getRemoved().forEach(this::removeMarkers);
            }
        });
        // Restores the layer saved for this library. Clustering is read only here, at map
        // creation, which is why toggling it reopens the library.
        var displayState = mapView.displayMap(new MapConfig(MapConfig.Companion.defaultLayers(),
                new ZoomControlConfig(true, ControlPosition.BOTTOM_LEFT),
                new ScaleControlConfig(true, ControlPosition.BOTTOM_LEFT, true),
                DEFAULT_CENTER,
                Database.DB.libraryOptionsString(library.getUuid()).getOrDefault("map_layout", ""),
                isMarkerClustering(library.getUuid())));

        // Markers and listeners are set up only when loading succeeds; otherwise mapReady stays
        // false.
        displayState.whenComplete((state, t) -> {
            if (state == Worker.State.SUCCEEDED) {
                onMapReady();
            }
        });

        return mapView;
    }

    private static final LatLong DEFAULT_CENTER = new LatLong(20.0, 0.0);
    private static final int DEFAULT_ZOOM = 2;

    private void onMapReady() {
        log.info("Leaflet Map has been initialized");
        // A null mapFields means onLoadEntries has not run yet; it will build the markers itself
        // when it runs.
        if (mapFields != null) {
            buildMarkers(mapFields);
        }
        this.mapReady = true;
        mapView.setMapDoubleClickListener(latLong -> {
            // Creating by double click needs at least one location field, because the first one
            // receives the point, and the user must be allowed to create entries.
            if (mapFields != null && !mapFields.isEmpty() && accessManager.canCreate().get()) {
                createNewEntryByLocation(latLong);
            }
            return null;
        });

        mapView.setLayerChangeListener(s -> {
            Database.DB.libraryOptionsString(this.library.getUuid()).put("map_layout", s);
            return null;
        });
    }

    private void removeMarkers(Entry entry) {
        // Removes every marker the entry owns, whether it came from several location fields or
        // several objects in one field. It then drops the entry from the selection and the UUID
        // multimap.
        markers.get(entry.getUUID()).forEach(mapView::removeMarker);
        if (entry.equals(selectedEntry.get())) {
            selectedEntry.set(null);
        }
        selectedEntries.remove(entry);
        markers.removeAll(entry.getUUID());
    }

    @Override
    public synchronized void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields,
                                           ObservableList<EntryCommentModel3> comments, CustomView customView) {
        // Every field whose controller is a map controller counts as a location source.
        mapFields = fields.values().stream()
                .filter(f -> f.getController() instanceof MapFieldController)
                .map(FieldTemplate::getUuid)
                .collect(Collectors.toList());
        // Uses the first field flagged as the entry color whose controller can produce a color;
        // null means markers use the default red icon.
        colorField = fields.values().stream()
                .filter(f -> f.isEntryColor() && f.getController() instanceof IColoredField)
                .findFirst()
                .orElse(null);
        this.contextMenu = contextMenu;
        if (this.mapReady) {
            buildMarkers(mapFields);
        }
    }

    private String getColorIconName(String color) {
        if (colorIcons.containsKey(color)) {
            return colorIcons.get(color);
        }
        var iconName = mapView.addColorIcon(color);
        colorIcons.put(color, iconName);
        return iconName;
    }

    private synchronized void buildMarkers(List<String> mapFields) {
        List<MapFieldController.MapObject> mapObjects = new ArrayList<>();
        // Performs a full rebuild. Map markers, the multimap and the id map are cleared first, so
        // markers of entries no longer in the list disappear.
        mapView.clearMarkersAndTracks();
        markers.clear();
        entriesMap.clear();
        for (Entry e : entries) {
            for (String fieldUUID : mapFields) {
                final EntryField field = e.getField(fieldUUID);
                // Entries lacking this field, or with it empty, contribute no marker for it.
                if (field == null || field.isEmptyValue()) {
                    continue;
                }
                ((MapFieldController) field.getController()).getObjects(field)
                        .stream()
                        .peek(mapObjects::add)
                        .map(mapObj -> createMarker(e, mapObj))
                        .forEach(m -> {
                            // createMarker has already recorded this pair, and a HashMultimap
                            // keeps only one copy of a repeated key-value pair.
                            markers.put(e.getUUID(), m);
                        });
            }
        }
        log.info("Markers built, " + markers.size() + " entries");
        // Positions the map only on the first build after a reset. More than one object fits all
        // markers, exactly one centers on it at zoom 8, and none falls back to (20, 0) at zoom 2.
        if (!fitBounds) {
            if (mapObjects.size() > 1) {
                mapView.fitBonds();
            } else if (mapObjects.size() == 1) {
                mapView.setView(new LatLong(mapObjects.get(0).getLat(), mapObjects.get(0).getLng()), 8);
            } else {
                mapView.setView(DEFAULT_CENTER, DEFAULT_ZOOM);
            }
            fitBounds = true;
        }

        // Listeners are attached again after every rebuild. They resolve the entry UUID reported
        // by the map through entriesMap and ignore unknown ids.
        mapView.initMarkerListeners();
        mapView.setMarkerClickListener(entryId -> {
            Entry e = entriesMap.get(entryId);
            if (e != null) {
                selectMarker(e);
            }
            return null;
        });

        mapView.setMarkerDoubleClickListener(entryId -> {
            Entry e = entriesMap.get(entryId);
            if (e != null && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, e);
            }
            return null;
        });

        mapView.setMarkerContextMenuListener((entryId, x, y) -> {
            Entry e = entriesMap.get(entryId);
            if (e != null) {
                selectMarker(e);
                // Adds the map view's screen position to the click point, turning the listener's
                // coordinates into screen coordinates for ContextMenu.show.
                var mapViewLocation = UIUtils.getScreenLocation(mapView);
                contextMenu.show(mapView.getScene().getWindow(),
                        x + mapViewLocation.getX(),
                        y + mapViewLocation.getY());
            }
            return null;
        });
    }

    /**
     * Maps an entry UUID to all of its marker ids; one entry can own several markers.
     */
    private final Multimap<String, String> markers = HashMultimap.create();
    /**
     * Maps an entry UUID to its entry; the UUID is passed to addMarker and comes back as the id in
     * click callbacks.
     */
    private final Map<String, Entry> entriesMap = new HashMap<>();
    private String createMarker(Entry e, MapFieldController.MapObject mapObj) {
        String markerColor = null;
        // With a color field, an entry whose color is null gets the hex color FF0000. Without a
        // color field, markerColor stays null and the built-in red marker icon is used.
        if (colorField != null) {
            Integer colorInt = ((IColoredField) colorField.getController()).getColor(e.getField(colorField.getUuid()));
            if (colorInt != null) {
                markerColor = ColorUtils.getHexString(ColorUtils.colorFromInt(colorInt));
            } else {
                markerColor = "FF0000";
            }
        }

        // The popup is HTML, so the title, hint and address are escaped before being joined; the
        // address follows a horizontal rule only when it is non-empty.
        String markerDescription = "<b>" + StringEscapeUtils.escapeHtml4(e.getTitle()) + "</b><br>"
                + StringEscapeUtils.escapeHtml4(e.getHint());
        if (StringUtils.isNotEmpty(mapObj.getAddress())) {
            markerDescription += "<hr>" + StringEscapeUtils.escapeHtml4(mapObj.getAddress());
        }

        var markerId = mapView.addMarker(new LatLong(mapObj.getLat(), mapObj.getLng()), e.getTitle(), markerDescription,
                markerColor == null ? ColorMarker.RED_MARKER.getIconName() : getColorIconName(markerColor), e.getUUID(), false);
        entriesMap.put(e.getUUID(), e);
        markers.put(e.getUUID(), markerId);
        return markerId;
    }

    private void selectMarker(Entry e) {
        // A marker click replaces the selection with that single entry.
        selectedEntry.set(e);
        selectedEntries.clear();
        selectedEntries.add(e);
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

    @Override
    public BooleanProperty visible() {
        return mapView.visibleProperty();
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
        mapView.setVisible(visible);
    }

    private void createNewEntryByLocation(LatLong latLng) {
        // Builds an unsaved entry with the library's fields and stores the clicked point, as a
        // map-object URI, in the first location field before opening the editor.
        MapFieldController.MapObject mapObject = new MapFieldController.MapObject(latLng.getLatitude(), latLng.getLongitude(), "%obtain%");
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        entry.getField(mapFields.get(0))
                .getContent()
                .setStringContent(mapObject.toURI().toString());
        MementoApp.app.openEditEntry(library, entry);
    }

    @Override
    public void onChangeStatusFilter() {

        // The next buildMarkers call will reposition the viewport for the filtered entries.
        fitBounds = false; //force center
    }

    private boolean isMarkerClustering(String libUUID) {
        // Stored as an int flag; 1 means on, and a missing key means off.
        return Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("map_marker_clustering", 0) == 1;
    }

    @Override
    public void customizeViewMainMenu(Menu viewMenu, LibraryController libraryController) {
        CheckMenuItem clusterMenuItem = new CheckMenuItem(CommonStrings.getString("marker_clustering"));
        clusterMenuItem.setGraphic(new FontIcon("fth-map-pin"));
        clusterMenuItem.setSelected(isMarkerClustering(library.getUuid()));
        // Saves the choice and reopens the library, since clustering takes effect only in the
        // MapConfig built by init.
        clusterMenuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(this.library.getUuid()).put("map_marker_clustering", newValue ? 1 : 0);
            libraryController.reopenLibrary();
        });
        viewMenu.getItems().addAll(new SeparatorMenuItem(), clusterMenuItem);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        log.info("Finalize map view");
    }
}
