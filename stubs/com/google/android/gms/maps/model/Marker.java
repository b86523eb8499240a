// Stand-in for Google Maps' Marker (play-services-maps): a marker of a GoogleMap, equal only to
// itself. At most one marker of a map shows its info window; showing it asks the map's
// InfoWindowAdapter for the window.
package com.google.android.gms.maps.model;

public final class Marker {

    // what a marker needs from its map, which lives in the maps package
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final InfoWindowHost map;

    public Marker(InfoWindowHost map) {
        this.map = map;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
