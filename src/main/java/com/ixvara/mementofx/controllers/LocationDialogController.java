/*
 * Lets the user place markers on a Leaflet map, either by clicking the map or by choosing a
 * suggestion from an address search box backed by Google geocoding. Each marker gets a random UUID
 * and a MapObject in the insertion-ordered objects map, which getSelected exposes. Reverse
 * geocoding then fills in the marker's address and popup asynchronously. Map listeners are
 * attached only after the map page loads, and mapReady makes search choices wait for that. onClose
 * releases the geocoding context and the completion binding, and copies the current view into the
 * static defaults so the next dialog opens there.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.TextUtils;

import de.saring.leafletmap.ColorMarker;
import de.saring.leafletmap.ControlPosition;
import de.saring.leafletmap.LatLong;
import de.saring.leafletmap.LeafletMapView;
import de.saring.leafletmap.MapConfig;
import de.saring.leafletmap.ScaleControlConfig;
import de.saring.leafletmap.ZoomControlConfig;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;

public class LocationDialogController extends BorderPane implements Initializable {

    /**
     * Static and mutable, so shared by every dialog in the process; saveDefaultCameraPosition
     * overwrites it and the view it holds is used both for the initial map config and for setView
     * in onMapReady.
     */
    public static LatLng defaultCenter = new LatLng(35.76172, -38.043604);
    public static int defaultZoom = 3;

    public LeafletMapView mapView;
    public CustomTextField search;

    private GeoApiContext geoApiContext;
    private boolean mapReady;
    private AutoCompletionTextBinding2<GeocodingResult> binding;

    /**
     * Keyed by marker id; a drag puts a new MapObject under the same id, which keeps the id's
     * original position in the LinkedHashMap order.
     */
    private final ObservableMap<String, MapFieldController.MapObject> objects = FXCollections.observableMap(new LinkedHashMap<>());

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The layer choice comes from the saved option "map_layout_location_dialog", or an empty
        // string when none is saved; the layer change listener in onMapReady writes it back.
        CompletableFuture<Worker.State> displayState = mapView.displayMap(new MapConfig(MapConfig.Companion.defaultLayers(),
            new ZoomControlConfig(true, ControlPosition.BOTTOM_LEFT),
            new ScaleControlConfig(true, ControlPosition.BOTTOM_LEFT, true),
            new LatLong(defaultCenter.lat, defaultCenter.lng),
            Database.DB.mainOptionsString().getOrDefault("map_layout_location_dialog", "")));
        // If loading ends in any state other than SUCCEEDED, or exceptionally (state is then
        // null), onMapReady never runs: clicks add nothing and search choices are ignored because
        // mapReady stays false.
        displayState.whenComplete((state, throwable) -> {
            if(state == Worker.State.SUCCEEDED){
                onMapReady();
            }
        });
        geoApiContext = GoogleGeoHelper.createGeoApiContext();
        optionSearchTextField();
    }

    private void onMapReady() {
        // The map callbacks expect a return value that is not used here, so each lambda returns
        // null.
        mapView.setMapClickListener(latLong -> {
            addMarker(latLong);
            return null;
        });

        mapView.setView(new LatLong(defaultCenter.lat, defaultCenter.lng), defaultZoom);
        // A drag replaces the marker's MapObject with one at the new position and starts a fresh
        // reverse geocode, so the old address is dropped.
        mapView.setMarkerDragCallback((id, latLng) -> {
            final MapFieldController.MapObject mapObject = new MapFieldController.MapObject(latLng.lat, latLng.lng);
            objects.put(id, mapObject);
            obtainAddress(id, mapObject);
            return null;
        });
        // Opening a marker's context menu deletes it from both the objects map and the map view;
        // index and extra are unused.
        mapView.setMarkerContextMenuListener((markerId, index, extra) -> {
            objects.remove(markerId);
            mapView.removeMarkerById(markerId);
            return null;
        });
        mapView.setLayerChangeListener(s -> {
            Database.DB.mainOptionsString().put("map_layout_location_dialog", s);
            return null;
        });
        // Set last, so a search choice only places a marker once every listener above is attached.
        mapReady = true;
    }

    /**
     * The null checks cover an initialize that stopped before these fields were assigned.
     */
    public void onClose(){
        if(geoApiContext != null){
            geoApiContext.shutdown();
        }
        if(binding != null){
            binding.dispose();
        }
        saveDefaultCameraPosition();
    }

    public void optionSearchTextField(){
        // Typed text goes to SearchByAddressProvider, and each GeocodingResult is shown and
        // completed as its formattedAddress.
        binding = new AutoCompletionTextBinding2<>(search,
                new SearchByAddressProvider(), TextUtils.creteStringConverter(geocodingResult -> geocodingResult.formattedAddress));
        // The suggestion popup is kept as wide as the search field.
        binding.getAutoCompletionPopup().prefWidthProperty().bind(search.widthProperty());

        // A 16x16 spinner at the right edge of the search field, hidden until the binding shows
        // it.
        ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(16, 16);
        progress.setPadding(new Insets(0,5,0,0));
        progress.setVisible(false);
        search.setRight(progress);

        binding.setProgressIndicator(progress);
        // Choosing a suggestion adds a marker at the result's location and zooms to level 16;
        // before the map is ready the choice does nothing.
        binding.setOnAutoCompleted(event -> {
            if(mapReady){
                LatLong loc = new LatLong(event.getCompletion().geometry.location.lat, event.getCompletion().geometry.location.lng);
                addMarker(loc);
                mapView.setView(loc, 16);
            }
        });

    }

    /**
     * Every call adds a new marker, even at a position already marked; random UUID ids keep such
     * markers distinct in objects.
     */
    private void addMarker(LatLong latLong){
        String id = UUID.randomUUID().toString();
        mapView.addMarker(latLong, "", "", ColorMarker.RED_MARKER.getIconName(), id, true);
        final MapFieldController.MapObject mapObject = new MapFieldController.MapObject(latLong.getLatitude(), latLong.getLongitude());
        objects.put(id, mapObject);
        mapView.initMarkerListeners();
        obtainAddress(id, mapObject);
    }

    /**
     * Reverse-geocodes the marker position and uses only the first result. The callback runs off
     * the FX thread, hence Platform.runLater. An empty result, a failure or a request that cannot
     * be made (the library refuses the key before sending) leaves the marker without an address
     * or popup.
     */
    private void obtainAddress(String id, MapFieldController.MapObject mapObject) {
        try {
            GeocodingApi.newRequest(geoApiContext).latlng(mapObject.getLatLong()).setCallback(new PendingResult.Callback<>() {
                @Override
                public void onResult(GeocodingResult[] result) {
                    if(result.length > 0){
                        Platform.runLater(() -> {
                            mapObject.setAddress(result[0].formattedAddress);
                            mapView.setMarkerPopup(id, mapObject.getAddress());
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

    /**
     * Returns the live map itself, so callers see later marker changes and their own changes reach
     * the dialog's state.
     */
    public ObservableMap<String, MapFieldController.MapObject> getSelected() {
        return objects;
    }

    /**
     * Forward-geocodes the user's text and waits for the reply on the calling thread; results
     * become suggestions in the order returned.
     */
    private class SearchByAddressProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<GeocodingResult>> {

        @Override
        public Collection<GeocodingResult> call(AutoCompletionBinding.ISuggestionRequest param) {
            return Arrays.asList(GeocodingApi.newRequest(geoApiContext).address(param.getUserText()).awaitIgnoreError());
        }
    }

    /**
     * Called from onClose; later dialogs start from this center and zoom.
     */
    public void saveDefaultCameraPosition(){
        defaultCenter = mapView.getMapCenter();
        defaultZoom = mapView.getMapZoom();
    }
}
