/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 * A marker's icon; nothing is drawn, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
