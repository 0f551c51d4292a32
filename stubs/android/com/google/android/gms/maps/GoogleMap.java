/*
 * Stand-in for Google Maps for Android (a renderer that needs Play services; not served here).
 * It draws nothing: it keeps a camera over a fixed viewport of VIEW_WIDTH x VIEW_HEIGHT pixels in
 * Web Mercator, the markers added to it, and calls the camera-change listener once it
 * is set up and after each camera move, as the real map does.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final int VIEW_WIDTH = 1080;
    static final int VIEW_HEIGHT = 1920;
    static final int TILE_SIZE = 256;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener mCameraListener;
    private int mPaddingBottom;

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
        reportCamera();
    }

    /**
     * The marker-click, info-window-click and adapter settings are dropped in this stub, so none
     * of them is ever called; the real map calls them on taps.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /**
     * Only the bottom padding is kept, and it shrinks the viewport's height; left, top and right
     * are ignored, while the real map applies all four.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers now on the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * Returns a new polyline that is neither kept nor drawn, whereas the real map draws the line
     * with its options.
     */
    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public void clear() {
        mMarkers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update.apply(VIEW_WIDTH, VIEW_HEIGHT - mPaddingBottom);
        reportCamera();
    }

    public Projection getProjection() {
        double world = TILE_SIZE * Math.pow(2, mCamera.zoom);
        double x = Mercator.x(mCamera.target.longitude);
        double y = Mercator.y(mCamera.target.latitude);
        double halfWidth = VIEW_WIDTH / 2.0 / world;
        double halfHeight = (VIEW_HEIGHT - mPaddingBottom) / 2.0 / world;
        LatLng southwest = new LatLng(Mercator.latitude(Math.min(1, y + halfHeight)),
                Mercator.longitude(x - Math.min(halfWidth, 0.5)));
        LatLng northeast = new LatLng(Mercator.latitude(Math.max(0, y - halfHeight)),
                Mercator.longitude(x + Math.min(halfWidth, 0.5) - (halfWidth >= 0.5 ? 1e-9 : 0)));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private void reportCamera() {
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(position);
                }
            }
        });
    }

    /** Web Mercator, in units of the world's width: x and y from 0 to 1, y growing southwards. */
    static final class Mercator {

        static double x(double longitude) {
            return (longitude + 180.0) / 360.0;
        }

        static double y(double latitude) {
            double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        static double longitude(double x) {
            return x * 360.0 - 180.0;
        }

        static double latitude(double y) {
            return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        }
    }
}
