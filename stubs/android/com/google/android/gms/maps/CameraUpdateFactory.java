/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // The zoom here comes from whatever width and height apply is given, with no check that a
        // view exists, whereas the real factory's update throws if the map has not been laid out
        // yet.
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height) {
                double west = GoogleMap.Mercator.x(bounds.southwest.longitude);
                double east = GoogleMap.Mercator.x(bounds.northeast.longitude);
                if (east < west) {
                    east += 1;
                }
                double north = GoogleMap.Mercator.y(bounds.northeast.latitude);
                double south = GoogleMap.Mercator.y(bounds.southwest.latitude);
                double fitX = (width - 2.0 * padding) / GoogleMap.TILE_SIZE / Math.max(east - west, 1e-12);
                double fitY = (height - 2.0 * padding) / GoogleMap.TILE_SIZE / Math.max(south - north, 1e-12);
                float zoom = (float) Math.min(MAX_ZOOM, Math.max(0, Math.log(Math.min(fitX, fitY)) / Math.log(2)));
                LatLng center = new LatLng(GoogleMap.Mercator.latitude((north + south) / 2),
                        GoogleMap.Mercator.longitude((west + east) / 2));
                return new CameraPosition(center, zoom);
            }
        };
    }
}
