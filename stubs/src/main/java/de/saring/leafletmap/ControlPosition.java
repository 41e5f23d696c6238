// Stand-in for the Leaflet map library's ControlPosition (the real library is served by no
// registry reachable here): the corner a map control sits in.
package de.saring.leafletmap;

public enum ControlPosition {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
