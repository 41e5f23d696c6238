// Stand-in for the Leaflet map library's ColorMarker (the real library is served by no registry
// reachable here): the built-in marker icons, named as the stand-in map page knows them.
package de.saring.leafletmap;

public enum ColorMarker {
    /**
     * The library offers more colours than red.
     */
    RED_MARKER("redIcon");

    private final String iconName;

    ColorMarker(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }
}
