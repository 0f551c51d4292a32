/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 * A camera move: the position it leads to for a viewport of the given size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(int width, int height);
}
