/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 * A line's options; nothing is drawn, so none is kept.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions add(LatLng point) {
        return this;
    }
}
