/*
 * Stand-in for Google Play services' location client (not served here). The app only declares a
 * field of this type; the device's location comes from the platform's LocationManager.
 */
package com.google.android.gms.location;

public class LocationClient {
}
