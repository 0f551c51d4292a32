/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
