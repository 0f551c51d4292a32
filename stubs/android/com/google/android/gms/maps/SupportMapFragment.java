/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 * The fragment holds one map.
 */
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
