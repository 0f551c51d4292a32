/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 * A marker on the map; removing it takes it off the map that holds it.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mOwner;
    private LatLng mPosition;
    private final String mTitle;
    private final boolean mVisible;

    public Marker(MarkerOptions options, Collection<Marker> owner) {
        mOwner = owner;
        mPosition = options.position;
        mTitle = options.title;
        mVisible = options.visible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** No window is drawn. */
    public void showInfoWindow() {
    }

    public void remove() {
        mOwner.remove(this);
    }
}
