/*
 * Shows fuel stations on a Google map, reloading station and cluster markers from ApiHandler as
 * the camera moves and redrawing them with animation and filter state. A camera move goes through
 * onCameraChange, which calls loadMarkers once the target has moved far enough. The reply reaches
 * apiRecievedLoadMarkers, which pairs old and new stations with clusters for morph animation, sets
 * distances and hands the list to filterMarkers, which redraws through createMarkers. mStations,
 * mMarkerMaps, mStationsAnimate and the mode flags mIsDirectionMode and mZoomWithoutReloading are
 * shared by these steps. Directions start at addDirectionsToMap and end at exitDirectionMode,
 * which animates back to the viewport saved by captureViewPort.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleSteps;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.interfaces.GetDirectionsCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetNearestStationCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadMarkersCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets camera moves, marker clicks and info-window clicks from the map; onCreateView registers
 * these listeners only when getMap returned a map.
 */
@SuppressLint("NewApi")
public class MapFragment extends BaseFragment implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	/**
	 * Null when the map fragment gave no map; most drawing methods check this before use.
	 */
	private GoogleMap mMap;
	/**
	 * Point that distances and directions are measured from. overRideOrigin sets it, as does
	 * moveCamera from the centre of its bounds, and checkOriginOutliers runs after each change.
	 */
	private LatLng mOrigin;

	/**
	 * At or below this zoom, expandBounds returns the visible bounds without growing them.
	 */
	private static final double ZOOM_TO_EXPAND_BOUNDS = 3;
	/**
	 * Width of the route polyline, in pixels.
	 */
	private static final float DIRECTIONS_WIDTH = 20;
	/**
	 * Camera target when markers were last considered for reloading; onCameraChange measures
	 * movement from here.
	 */
	private Location oldLocation;

	/**
	 * Bounds last set by moveCamera or by a reloading camera change; moveCamera compares its
	 * southwest corner with requested bounds.
	 */
	private LatLngBounds mCurrentViewPortBounds;
	/**
	 * While true, onCameraChange does not reload, filterMarkers leaves filter flags alone and
	 * createMarkers shows only the destination marker.
	 */
	private boolean mIsDirectionMode = false;
	/**
	 * Set by a cluster info-window click so new markers start at the clicked cluster and spread
	 * out; reset when a spreading animation finishes.
	 */
	private boolean mZoomWithoutReloading = false;
	/**
	 * Stations drawn on the map; each successful load replaces the list.
	 */
	private ArrayList<Station> mStations;
	/**
	 * Stations to morph between their own position and a cluster during the next createMarkers
	 * call, which then sets this back to null.
	 */
	private ArrayList<Station> mStationsAnimate;

	/**
	 * Selected filters; a station stays unfiltered only when it carries every selected id.
	 */
	private ArrayList<FiltersListItem> mFilters;
	/**
	 * Maps each drawn marker to its station for info windows and clicks; createMarkers empties it
	 * whenever it clears the map.
	 */
	private Map<Marker, Station> mMarkerMaps = new HashMap<Marker, Station>();
	/**
	 * Area covered by the last load, grown by expandBounds after the first load; visible bounds
	 * leaving it trigger a new load.
	 */
	private LatLngBounds mExpandedViewPort;
	private GoogleDirections mDirections;
	/**
	 * Route start and destination markers added by apiRecievedGetDirections.
	 */
	private Marker mStartMarker, mEndMarker;
	/**
	 * Circle on the start of the current direction step; loadTurnByTurn creates, moves or removes
	 * it.
	 */
	private Marker mCurrentCircle;
	/**
	 * Circle on the end of the current direction step, handled like mCurrentCircle.
	 */
	private Marker mNextCircle;
	/**
	 * Clicked cluster marker; while zooming without reloading, new markers are placed at its
	 * position first.
	 */
	private Marker mCenterMarker;
	/**
	 * True until the first camera change, which only records the target.
	 */
	private boolean mInitialLoad = true;
	/**
	 * Allows one nearest-location prompt after a load with a non-OK status. A successful load and
	 * a moveCamera to the current bounds set it again.
	 */
	private boolean mInitialAskToJump = true;
	/**
	 * Zoom at the last load; checkReloadByZoom compares against it and expandBounds scales the
	 * growth with it.
	 */
	private float mZoom = 0;
	/**
	 * Bounds passed to the last load started by a camera change.
	 */
	private LatLngBounds mLastLoadedMarkersViewPort;
	private ProgressBar mProgress;
	private Bounds mDelayedBounds;
	private Bounds mCaptureViewPort = new Bounds();

	/**
	 * Cluster background, decoded once; its width and height size each cluster icon drawn in
	 * createMarkerOptions.
	 */
	private Bitmap mClusterBmp;
	/**
	 * Paint for the station count on cluster icons; colour and size are set in onCreateView.
	 */
	private Paint mClusterPaint;
	private Bitmap mBitmap;
	/**
	 * Drawable of the last brand logo shown in an info window, 0 until one has been shown.
	 */
	private int mLastInfoLogo = 0;

	/**
	 * Miles the camera target has moved from oldLocation; set back to 0 when it passes the reload
	 * threshold.
	 */
	double moveDistance;

	/**
	 * Builds the custom info window from the info window layout, showing the marker title and,
	 * where a station is mapped, its brand logo or a cluster count.
	 */
	private class InfoWindowAdapterClass implements GoogleMap.InfoWindowAdapter {
		/**
		 * Inflates only for markers with a title; returning null here and from getInfoContents
		 * lets the map draw its default window.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			View v = null;
			if (marker.getTitle() != null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
				TextView textInfo = (TextView) v.findViewById(R.id.text_info);
				ImageView logo = (ImageView) v.findViewById(R.id.image_logo);
				ImageView next = (ImageView) v.findViewById(R.id.image_next);

				textInfo.setText(marker.getTitle());

				if (mMarkerMaps != null) {
					dumpMarkerMaps();
					Station station = mMarkerMaps.get(marker);
					// A marker with no station in mMarkerMaps shows the logo shown last, if there
					// is one.
					if (station == null && mLastInfoLogo != 0) {
						logo.setImageResource(mLastInfoLogo);
					} else if (station != null && station.getBrand() != null) {
						// A brand of the text "null" marks a cluster, which has no logo or arrow.
						// A station without a brand keeps the default logo.
						if (station.getBrand().compareToIgnoreCase("null") == 0) {
							// Cluster
							textInfo.setText(marker.getTitle() + " of " + station.getCount() + " stations");
							logo.setVisibility(View.GONE);
							next.setVisibility(View.GONE);
						} else if (station.getBrand().compareToIgnoreCase(getString(R.string.common_esso)) == 0) {
							logo.setImageResource(R.drawable.fuel_finder_esso_marker);
							mLastInfoLogo = R.drawable.fuel_finder_esso_marker;
						} else if (station.getBrand().compareToIgnoreCase(getString(R.string.common_exxon)) == 0) {
							logo.setImageResource(R.drawable.fuel_finder_exxon_marker);
							mLastInfoLogo = R.drawable.fuel_finder_exxon_marker;
						} else if (station.getBrand().compareToIgnoreCase(getString(R.string.common_mobil)) == 0) {
							logo.setImageResource(R.drawable.fuel_finder_mobil_marker);
							mLastInfoLogo = R.drawable.fuel_finder_mobil_marker;
						} else if (station.getBrand().compareToIgnoreCase(getString(R.string.common_feoso)) == 0) {
							logo.setImageResource(R.drawable.fuel_finder_feoso_marker);
							mLastInfoLogo = R.drawable.fuel_finder_feoso_marker;
						} else if(station.getBrand().compareToIgnoreCase(getString(R.string.common_Mobilcard))== 0){
							logo.setImageResource(R.drawable.fuel_finder_mobilcard_marker);
							mLastInfoLogo = R.drawable.fuel_finder_mobilcard_marker;
						}
					}
				}
			}
			return v;
		}

		private void dumpMarkerMaps() {
			for (Map.Entry<Marker, Station> entry : mMarkerMaps.entrySet()) {
				Marker key = entry.getKey();
				Station value = entry.getValue();
			}
		}

		/**
		 * Reached only when getInfoWindow returned null; returning null again keeps the map's
		 * default window.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

	/**
	 * Screen height in pixels, measured once in onCreateView; addBottomMargin pads the map by an
	 * eighth of it.
	 */
	private int mHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Asks for rotation that follows the sensor in every direction, before the superclass
		// setup runs.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		super.onCreate(savedInstanceState);

		// Can open the location settings dialog before any view has been made.
		checkLocationServices();
	}

	/**
	 * Set once the shutdown alert has been shown; onHiddenChanged shows it again on unhide only
	 * while this is false, while onResume does not check it.
	 */
	private boolean didShowCanadaShutdownAlert = false;

	/**
	 * Shows a message dialog built from copy strings for every country id other than 916 and 915,
	 * with a button that opens a copy-string URL and one that only closes.
	 */
	public void showShutdownAlert() {
		String app_label = getAppLable(getActivity()).toString();
		Integer country = mAppSettings.getCountryId();
		if (country.intValue() != 916 && country.intValue() != 915) {

			didShowCanadaShutdownAlert = true;
			String shutdownUrl = Copy.getCopyString("9976");
			// Escaped line breaks stored as literal backslash sequences are dropped first, then
			// any remaining backslashes are removed from both strings.
			String messageCopy = Copy.getCopyString("9903").replace("\\r\\n", "");

			final String urlString = shutdownUrl.replace("\\","");
			messageCopy = messageCopy.replace("\\","");
			Log.e("Look at me!",  urlString);
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setMessage( messageCopy );

			// The neutral button opens the URL with ACTION_VIEW before closing the dialog.
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, Copy.getCopyString("9959"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					startActivity(intent);
					dialog.dismiss();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, Copy.getCopyString("9906"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
		}
	}


	/**
	 * Looks up this app's own package, so the label is normally found; the text Unknown is
	 * returned only when the lookup throws.
	 */
	public String getAppLable(Context pContext) {
		PackageManager lPackageManager = pContext.getPackageManager();
		ApplicationInfo lApplicationInfo = null;
		try {
			lApplicationInfo = lPackageManager.getApplicationInfo(pContext.getApplicationInfo().packageName,
					0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo)
				: "Unknown");
	}

	/**
	 * Closes onboarding, then shows the shutdown alert when the app label equals either of the two
	 * fixed labels.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mInterface.destroyOnboard();

			String app_label = getAppLable(getActivity()).toString();

			String app_label2 = "Fuel Finder US";
			String app_label3 = "Fuel Finder";
			Log.e("Look for me", "testing trigger");

			if (app_label2.equals(app_label) || app_label3.equals(app_label)) {

				showShutdownAlert();
			}
		}


	/**
	 * Showing the fragment again brings up the shutdown alert unless it has already been shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			Log.e("Here i is!!", "1");
		} else if (!didShowCanadaShutdownAlert){
			showShutdownAlert();
		}
		super.onHiddenChanged(true);

		if (hidden || true) {
			Log.d("does this", "hiddin is hiddin if");
		} else {
			mInterface.changeTopMenuToLocation();
			Log.d("does this", "hiddin is hiddin else");
			
			if(mLastLoadedMarkersViewPort!=null){
				loadMarkers(mLastLoadedMarkersViewPort);
			}
			

		}
	}

	/**
	 * The settings dialog appears only when both the GPS and network providers are off; one
	 * enabled provider is enough.
	 */
	private void checkLocationServices() {
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showDialog(DialogBuilder.DialogType.LOCATION_SETTINGS);
		}
	}

	/**
	 * Once the superclass has torn down the view, every child of this view's parent is removed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (getView() != null) {
			ViewGroup parentViewGroup = (ViewGroup) getView().getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeAllViews();
			}
		}
	}

	/**
	 * Sets up the map, its listeners, cluster drawing tools, the screen height and the map
	 * padding, then posts push-notification handling to run after the current message.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The provider name only labels the Location; it is used just to hold coordinates for
		// distance checks.
		oldLocation = new Location("DummyData");

		moveDistance = 0;
		View view = inflater.inflate(R.layout.layout_map, container, false);

		mAppSettings = AppSettings.newInstance(getActivity());

		mProgress = (ProgressBar) view.findViewById(R.id.map_progress);

		GoogleMapOptions mapOptions = new GoogleMapOptions().compassEnabled(false).mapType(GoogleMap.MAP_TYPE_NORMAL)
				.rotateGesturesEnabled(false).scrollGesturesEnabled(true).tiltGesturesEnabled(false)
				.zoomControlsEnabled(false).zoomGesturesEnabled(true);

		// Reuses a map fragment already in the container; the options apply only when a new
		// instance is made.
		SupportMapFragment map = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapContainer);
		if (map == null) {
			map = SupportMapFragment.newInstance(mapOptions);
		}

		// getMap may return null, in which case no listeners or info-window adapter are set below.
		mMap = map.getMap();

		try {
			// Prepares the Maps library so factory classes such as BitmapDescriptorFactory can be
			// used; a missing Play services error is only printed.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		if (mMap != null) {
			mMap.setOnCameraChangeListener(this);
			mMap.setOnMarkerClickListener(this);
			mMap.setOnInfoWindowClickListener(this);

			mMap.setInfoWindowAdapter(new InfoWindowAdapterClass());
		}

		// Paint and bitmap for drawing cluster markers
		mClusterPaint = new Paint();
		mClusterPaint.setTextSize(35);
		mClusterPaint.setColor(getResources().getColor(R.color.list_item_bg));

		// Only the size of this bitmap is used when cluster icons are drawn; createMarkerOptions
		// decodes the drawable again for each icon.
		mClusterBmp = BitmapFactory.decodeResource(getResources(), R.drawable.cluster_marker2);
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		mBitmap = Bitmap.createBitmap(mClusterBmp.getWidth(), mClusterBmp.getHeight(), conf);

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		// Height is measured once per fragment instance, with Display.getSize on newer platforms
		// and the older getters otherwise.
		if (mHeight == 0) {
			Display display = wm.getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				mHeight = size.y;
				int width = size.x;
			} else {
				mHeight = display.getHeight(); // deprecated
				int width = display.getWidth(); // deprecated
			}
		}

		// Runs after mHeight is known, because the padding is a share of it.
		addBottomMargin();

		Handler handler = new Handler();
		// Posted so the push intent and notification prompt run after view creation; the activity
		// check covers a fragment detached in between.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					mInterface.processPushIntent();
					// The notification question is asked once, then the stored flag is turned off.
					if (mInterface.askPushNotifications()) {
						showDialog(DialogBuilder.DialogType.ALLOW_NOTIFICATIONS);
						mInterface.setAskPushNotifications(false);
					}
				}
			}
		});

		return view;
	}

	/**
	 * Sets the origin used for distances and directions, still passing it through the outlier
	 * areas.
	 */
	public void overRideOrigin(LatLng origin) {
		mOrigin = origin;
		checkOriginOutliers();
	}

	/**
	 * When the requested bounds share a southwest corner with the current viewport, markers are
	 * reloaded directly from the expanded viewport, or the visible region if there is none. The
	 * nearest-location prompt is also allowed again.
	 */
	public void moveCamera(Bounds bounds) {
		if (mCurrentViewPortBounds != null && bounds != null
				&& mCurrentViewPortBounds.southwest.equals(bounds.getLatLngBounds().southwest)) {
			mInitialAskToJump = true;

			if (mExpandedViewPort == null) {
				loadMarkers(mMap.getProjection().getVisibleRegion().latLngBounds);
			} else {
				loadMarkers(mExpandedViewPort);
			}
		}
		// The camera moves only when both corners are present, with zero padding around the
		// bounds.
		if (mMap != null && bounds != null && bounds.getSWbounds() != null && bounds.getNEbounds() != null) {
			LatLngBounds loc = new LatLngBounds(bounds.getSWbounds(), bounds.getNEbounds());
			mCurrentViewPortBounds = loc;
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(loc, 0));
			// getCenter keeps the current origin when the bounds carry no centre.
			mOrigin = getCenter(bounds);
			checkOriginOutliers();
			Logg.e("moveCamera");
			mInterface.checkFiltersColor();
		}
	}

	/**
	 * Centre of the bounds, or the current origin when the bounds have no centre.
	 */
	private LatLng getCenter(Bounds bounds) {
		return (bounds.getCenter() == null) ? //
		mOrigin //
				: bounds.getCenter();
	}

	/**
	 * Reloads markers only after the camera target has moved past a distance that halves with each
	 * zoom level. At zoom 10 the threshold is 5500 / 1024, about 5.37 miles, and at zoom 15 it is
	 * about 0.17 miles.
	 */
	public void onCameraChange(CameraPosition loc) {
		Location newLocation = new Location("DummyData");

		newLocation.setLatitude(loc.target.latitude);
		newLocation.setLongitude(loc.target.longitude);

		boolean distFlag = false;

		// Distance (in miles) the center has to move before reloading; shrinks as the zoom level grows
		double ZoomUnitPixelMetersSingleDegree = 5500 / Math.pow(2.0, loc.zoom);

		if (oldLocation != null)
			moveDistance = getDistancePointToPoint(newLocation, oldLocation);

		Location mapLocation1 = new Location("bla");
		Location mapLocation2 = new Location("bla");
		LatLngBounds mapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
		mapLocation1.setLatitude(mapBounds.northeast.latitude);
		mapLocation1.setLongitude(mapBounds.northeast.longitude);
		mapLocation2.setLatitude(mapBounds.southwest.latitude);
		mapLocation2.setLongitude(mapBounds.southwest.longitude);

		// distance from North East to South West Corners
		double mapDiagonalLength = getDistancePointToPoint(mapLocation1, mapLocation2);

		// Passing the threshold resets the running distance so the next move is measured afresh.
		if (moveDistance > (ZoomUnitPixelMetersSingleDegree)) {
			distFlag = true;
			moveDistance = 0;
		}

		// The first callback only records the target; no load starts from it.
		if (mInitialLoad) {
			oldLocation.setLatitude(loc.target.latitude);
			oldLocation.setLongitude(loc.target.longitude);
			mInitialLoad = false;
		} else {
			// oldLocation moves only inside this branch, so several small pans add up against the
			// same reference point until together they pass the threshold.
			if (!mZoomWithoutReloading && distFlag) {
				boolean reload = false;

				LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
				mCurrentViewPortBounds = bounds;

				// In direction mode reload stays false, but the reference point below still moves
				// on.
				if (!mIsDirectionMode) {
					// The first load uses the visible bounds as they are; later loads grow them
					// through expandBounds.
					if (mExpandedViewPort == null) {
						reload = true;
					} else {
						// Reload when the visible bounds reach outside the loaded area or the zoom
						// differs from the last load's zoom.
						if (checkReloadExpandedBounds(bounds, mExpandedViewPort)
								|| checkReloadByZoom(loc.zoom, mZoom)) {
							bounds = expandBounds(bounds, loc.zoom);
							reload = true;
						}
					}
				}

				if (reload) {
					// Stored as a new LatLngBounds so later comparisons see exactly the area that
					// was requested.
					mExpandedViewPort = new LatLngBounds( //
							new LatLng( //
									bounds.southwest.latitude, //
									bounds.southwest.longitude //
							), //
							new LatLng( //
									bounds.northeast.latitude, //
									bounds.northeast.longitude //
							) //
					);
					mZoom = loc.zoom;
					loadMarkers(bounds);
					mLastLoadedMarkersViewPort = bounds;
				}
				oldLocation.setLatitude(loc.target.latitude);
				oldLocation.setLongitude(loc.target.longitude);
			}
		}

	}

	public LatLngBounds getLastLoadedViewPort() {
		return mLastLoadedMarkersViewPort;
	}

	/**
	 * Exact float comparison, so any zoom change at all triggers a reload.
	 */
	private boolean checkReloadByZoom(float currentZoom, float lastLoadedZoom) {
		return currentZoom != lastLoadedZoom;
	}

	/**
	 * Grows each side by the bounds' span times mZoom / 6, using the zoom of the previous load.
	 * With a latitude span of 0.2 and mZoom 12 the factor is 2, so each of the north and south
	 * edges moves out by 0.4.
	 */
	private LatLngBounds expandBounds(LatLngBounds currentBounds, float zoom) {
		LatLngBounds expandBounds;
		if (zoom <= ZOOM_TO_EXPAND_BOUNDS) {
			expandBounds = currentBounds;
		} else
		{
			Location northEast = new Location("");
			northEast.setLatitude(currentBounds.northeast.latitude);
			northEast.setLongitude(currentBounds.northeast.longitude);
			Location southWest = new Location("");
			southWest.setLatitude(currentBounds.southwest.latitude);
			southWest.setLongitude(currentBounds.southwest.longitude);

			double latDelta = northEast.getLatitude() - southWest.getLatitude();
			double lonDelta = northEast.getLongitude() - southWest.getLongitude();

			// For a viewport from 170 to -170 degrees the plain difference is negative; this gives
			// (180 - 170) + (180 - 170) = 20 degrees.
			if (lonDelta < 0) // Passing over 180 to -180 for example or vice
								// versa
			{
				lonDelta = 180 - Math.abs(northEast.getLongitude()) + (180 - Math.abs(southWest.getLongitude()));
			}

			double zoomModifier = (mZoom / 6);

			latDelta = latDelta * zoomModifier;
			lonDelta = lonDelta * zoomModifier;

			double latNE = currentBounds.northeast.latitude + latDelta;
			double lonNE = currentBounds.northeast.longitude + lonDelta;
			// Latitudes are clamped by checkLat; checkLon returns the longitude as it is, leaving
			// LatLng to normalise it.
			latNE = checkLat(latNE);
			lonNE = checkLon(lonNE);
			LatLng northeast = new LatLng(latNE, lonNE);

			double latSW = currentBounds.southwest.latitude - latDelta;
			double lonSW = currentBounds.southwest.longitude - lonDelta;
			latSW = checkLat(latSW);
			lonSW = checkLon(lonSW);
			LatLng southwest = new LatLng(latSW, lonSW);

			expandBounds = new LatLngBounds(southwest, northeast);
		}
		return expandBounds;
	}

	/**
	 * True when the visible bounds reach past the loaded area on any side. Latitude edges are
	 * compared directly. Longitude edges are compared directly unless the visible bounds cross the
	 * 180th meridian; then sign checks decide which side of the meridian each edge lies on.
	 */
	private boolean checkReloadExpandedBounds(LatLngBounds currentBounds, LatLngBounds expandedBounds) {
		return currentBounds.northeast.latitude > expandedBounds.northeast.latitude//
				|| currentBounds.southwest.latitude < expandedBounds.southwest.latitude//
				|| (!checkEdgeOfWorld(currentBounds) //
						? currentBounds.northeast.longitude > expandedBounds.northeast.longitude //
								|| currentBounds.southwest.longitude < expandedBounds.southwest.longitude //
						: checkEdgeOfWorld(expandedBounds.northeast, currentBounds.northeast)//
								|| currentBounds.northeast.longitude * expandedBounds.northeast.longitude > 0 //
										&& currentBounds.northeast.longitude > expandedBounds.northeast.longitude //
								|| checkEdgeOfWorld(currentBounds.southwest, expandedBounds.southwest) //
								|| currentBounds.southwest.longitude * expandedBounds.southwest.longitude > 0 //
										&& currentBounds.southwest.longitude < expandedBounds.southwest.longitude //
				);
	}

	/**
	 * Bounds crossing the 180th meridian have a positive southwest and a negative northeast
	 * longitude.
	 */
	private boolean checkEdgeOfWorld(LatLngBounds bounds) {
		return bounds.southwest.longitude > 0 && bounds.northeast.longitude < 0;
	}

	/**
	 * True when the first point has a positive longitude and the second a negative one.
	 */
	private boolean checkEdgeOfWorld(LatLng ne, LatLng nw) {
		return ne.longitude > 0 && nw.longitude < 0;
	}

	private double checkLon(double lon) {
		return lon;
	}

	/**
	 * Clamps latitude to the range -81.85 to 83.6; values inside it pass through.
	 */
	private double checkLat(double lat) {

		if (lat > 83.6)
			lat = 83.6;
		else if (lat < -81.85)
			lat = -81.85;

		return lat;
	}

	/**
	 * Tests a station against the given bounds, or the current visible region when they are null;
	 * always false without a map.
	 */
	private boolean isInVisibleRegion(Station s, LatLngBounds mapBounds) {
		boolean val = false;
		if (this.mMap != null) {
			double leftLat = 0;
			double leftLng = 0;
			double rightLat = 0;
			double rightLng = 0;

			if (mapBounds == null) {
				leftLat = mMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude;
				leftLng = mMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude;
				rightLat = mMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude;
				rightLng = mMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude;
				LatLng sw = new LatLng(leftLat, leftLng);
				LatLng ne = new LatLng(rightLat, rightLng);
				mapBounds = new LatLngBounds(sw, ne);
			} else {
				leftLat = mapBounds.southwest.latitude;
				leftLng = mapBounds.southwest.longitude;
				rightLat = mapBounds.northeast.latitude;
				rightLng = mapBounds.northeast.longitude;
			}

			double latAxis = rightLat - leftLat;
			double lngAxis = rightLng - leftLng;

			// Inside means both offsets from the southwest corner fall between 0 and the span.
			// Bounds that cross the 180th meridian always give false. For a southwest corner of
			// (10, 20) and a northeast corner of (12, 25), a station at (11, 24) is inside.
			val = s.getLatitude() - leftLat <= latAxis && s.getLatitude() - leftLat >= 0
					&& !checkEdgeOfWorld(mapBounds) && s.getLongitude() - leftLng <= lngAxis
					&& s.getLongitude() - leftLng >= 0;
		}
		return val;
	}

	public ArrayList<Station> getStations() {
		return mStations;
	}

	/**
	 * Clears the whole map, which also removes any route line and route markers, then redraws.
	 * Morphing stations are drawn first and then every station in the list, linking each to its
	 * marker.
	 */
	private void createMarkers(ArrayList<Station> mStationsTemp) {
		if (this.mMap != null) {
			mMap.clear();
			mMarkerMaps.clear();

			// Morph length in milliseconds; each frame is posted 16 ms after the one before.
			int dur = 750;

			// Morph movement on moving clusters
			if (mStationsAnimate != null) {
				for (Station s : mStationsAnimate) {
					final Marker m = createMarkerOptions(s);
					final Station station = s;
					final Handler handler = new Handler();
					final long start = SystemClock.uptimeMillis();

					final Interpolator interpolator;

					LatLng startPosition;
					LatLng finalPosition;

					// Every animated station gets a marker, but only one tied to a cluster moves.
					if (s.getBelongsTo() != null) {

						final Station.Clustering clusterType = s.getClusteringType();

						// An expanding station moves from its cluster to its own position, slowing
						// at the end. A contracting station moves from its own position into the
						// cluster.
						if (s.getClusteringType() == Station.Clustering.EXPANDING) {
							interpolator = new DecelerateInterpolator();

							startPosition = new LatLng(s.getBelongsTo().getLatitude(), s.getBelongsTo().getLongitude());

							finalPosition = new LatLng(s.getLatitude(), s.getLongitude());
						} else {
							interpolator = new AccelerateDecelerateInterpolator();

							startPosition = new LatLng(s.getLatitude(), s.getLongitude());
							finalPosition = new LatLng(s.getBelongsTo().getLatitude(), s.getBelongsTo().getLongitude());
						}

						final Runnable positionAnimator = new Runnable() {
							long elapsed;
							float t;
							float v;

							@Override
							public void run() {

								// Calculate progress using interpolator
								elapsed = SystemClock.uptimeMillis() - start;
								t = (float) elapsed / dur;
								v = interpolator.getInterpolation(t);

								m.setPosition(latLngInterpolate(v, startPosition, finalPosition));

								// Repeat till progress is complete.
								if (t < 1) {
									// Post again 16ms later.
									handler.postDelayed(this, 16);
								} else {
									// An expanding station joins mStations and mMarkerMaps only
									// when its animation ends; a contracting marker is removed
									// then.
									if (clusterType == Station.Clustering.EXPANDING) {
										if (mStations != null && mMarkerMaps != null) {
											mStations.add(station);
											mMarkerMaps.put(m, station);
										}
									} else {
										m.remove();
									}
								}

							}
						};

						handler.post(positionAnimator);
					}
				}
				// Cleared so the next redraw does not play the same morph again.
				mStationsAnimate = null;
			}

			for (Station s : mStationsTemp) {

				final Marker marker = createMarkerOptions(s);

				// Restores the info window for stations whose flag onMarkerClick turned on before
				// this redraw.
				if (s.isInfoWindowShown()) {
					marker.showInfoWindow();
				}

				// In this mode createMarkerOptions placed the marker on the clicked cluster. It
				// now moves to its own position over 1000 ms with an overshoot.
				if (mZoomWithoutReloading == true) {

					final LatLng startPosition = marker.getPosition();
					final Handler handler = new Handler();
					final long start = SystemClock.uptimeMillis();

					final Interpolator interpolator = new OvershootInterpolator();

					final LatLng finalPosition = new LatLng(s.getLatitude(), s.getLongitude());

					final Runnable positionAnimator = new Runnable() {
						long elapsed;
						float t;
						float v;

						@Override
						public void run() {

							// Calculate progress using interpolator
							elapsed = SystemClock.uptimeMillis() - start;
							t = (float) elapsed / 1000;
							v = interpolator.getInterpolation(t);

							marker.setPosition(latLngInterpolate(v, startPosition, finalPosition));

							// Repeat till progress is complete.
							if (t < 1) {
								// Post again 16ms later.
								handler.postDelayed(this, 16);
							} else {
								// The first marker to finish ends the mode, so later camera
								// changes can reload again.
								if (mZoomWithoutReloading == true) {
									mZoomWithoutReloading = false;
								}

							}
						}
					};

					handler.post(positionAnimator);

					
				}
				if(mMarkerMaps!=null){
					mMarkerMaps.put(marker, s);
				}
				

			}
		}
	}

	/**
	 * Builds a marker and adds it to the map, returning null when there is no map. The title is
	 * the description, or Loading... when none is set, or Cluster for id 0 outside direction mode.
	 * In direction mode only the destination marker is visible.
	 */
	private Marker createMarkerOptions(Station station) {
		String d;
		MarkerOptions opt = new MarkerOptions();

		if (station.getDesc() != null) {
			d = station.getDesc();
		} else {
			d = "Loading...";
		}

		if (!mIsDirectionMode) {

			if (station.getId() == 0) {
				d = "Cluster";
			}

			if (station.isFiltered()) {

			}
		} else {
			if (!station.isDestination()) {
				opt.visible(false);
			}
		}

		// A station with no brand keeps the map's default marker icon; brand text picks a filtered
		// or normal drawable pair.
		if (station.getBrand() != null) {
			if (station.getBrand().compareToIgnoreCase("mobil") == 0) {
				if (station.isFiltered()) {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_mobil_filtered));
				} else {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_mobil_marker));
				}
			} else if (station.getBrand().compareTo("Exxon") == 0) {
				if (station.isFiltered()) {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_exxon_filtered));
				} else {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_exxon_marker));
				}
			} else if (station.getBrand().compareToIgnoreCase("esso") == 0) {
				if (station.isFiltered()) {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_esso_filtered));
				} else {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_esso_marker));
				}
			} else if (station.getBrand().compareToIgnoreCase("feoso") == 0) {
				if (station.isFiltered()) {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_feoso_filtered));
				} else {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_feoso_marker));
				}
			} else if(station.getBrand().compareToIgnoreCase("Mobilcard")==0){
				if (station.isFiltered()) {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_mobilcard_filtered));
				} else {
					opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_finder_mobilcard_marker));
				}

			} else {
				// Cluster marker with the station count drawn on it
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				// Each cluster gets its own bitmap with the count drawn on it. The text is centred
				// across the width and its baseline sits 5 px below the middle; for a width of 80
				// and text width of 20 it starts at x = 30.
				Bitmap bitmap = Bitmap.createBitmap(mClusterBmp.getWidth(), mClusterBmp.getHeight(), conf);
				Canvas canvas = new Canvas(bitmap);
				Bitmap myBMP = BitmapFactory.decodeResource(getResources(), R.drawable.cluster_marker2);
				canvas.drawBitmap(myBMP, 0, 0, mClusterPaint);

				String text = station.getCount();
				int xPos = (canvas.getWidth() / 2);
				int yPos = canvas.getHeight() / 2;
				float adjustedXPos = xPos - (mClusterPaint.measureText(text) / 2);
				int adjustedYPos = yPos + 5;

				canvas.drawText(text, adjustedXPos, adjustedYPos, mClusterPaint);
				opt.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				// Anchored at the bottom centre, so the icon's bottom edge sits on the cluster
				// position.
				opt.anchor(.5f, 1);
			}
		}

		opt.title(d);
		// While zooming without reloading, the marker starts on the clicked cluster and is
		// animated to its own position later.
		if (mZoomWithoutReloading == true) {
			if (mCenterMarker != null) {
				opt.position(mCenterMarker.getPosition());
			}
		} else {
			opt.position(new LatLng(station.getLatitude(), station.getLongitude()));
		}

		if (mMap != null) {
			return mMap.addMarker(opt);
		}

		return null;
	}

	/**
	 * Moves along a straight line in degrees, so at fraction 0.5 latitudes 10 and 20 give 15. An
	 * overshooting interpolator can give fractions above 1, which carry the point past b.
	 */
	private LatLng latLngInterpolate(float fraction, LatLng a, LatLng b) {
		// function to move along straight line
		double lat = (b.latitude - a.latitude) * fraction + a.latitude;
		double lng = (b.longitude - a.longitude) * fraction + a.longitude;
		return new LatLng(lat, lng);
	}

	/**
	 * For longitudes 170 and -170 the difference of -340 becomes 20, so at fraction 0.5 the point
	 * is at 180.
	 */
	private LatLng linearFixedInterpolate(float fraction, LatLng a, LatLng b) {
		double lat = (b.latitude - a.latitude) * fraction + a.latitude;
		double lngDelta = b.longitude - a.longitude;
		// Take the shortest path across the 180th meridian.
		if (Math.abs(lngDelta) > 180) {
			lngDelta -= Math.signum(lngDelta) * 360;
		}
		double lng = lngDelta * fraction + a.longitude;
		return new LatLng(lat, lng);
	}

	/**
	 * Moves along the great circle between the two points. When the angle's sine is below 1E-6, as
	 * for equal points, the start point is returned to avoid dividing by almost zero.
	 */
	private LatLng sphericalInterpolate(float fraction, LatLng from, LatLng to) {
		double fromLat = Math.toRadians(from.latitude);
		double fromLng = Math.toRadians(from.longitude);
		double toLat = Math.toRadians(to.latitude);
		double toLng = Math.toRadians(to.longitude);
		double cosFromLat = Math.cos(fromLat);
		double cosToLat = Math.cos(toLat);

		// Computes Spherical interpolation coefficients.
		double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
		double sinAngle = Math.sin(angle);
		if (sinAngle < 1E-6) {
			return from;
		}
		double a = Math.sin((1 - fraction) * angle) / sinAngle;
		double b = Math.sin(fraction * angle) / sinAngle;

		// Converts from polar to vector and interpolate.
		double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
		double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
		double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

		// Converts interpolated vector back to polar.
		double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
		double lng = Math.atan2(y, x);
		return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
	}

	/**
	 * Central angle in radians between two points given in radians.
	 */
	private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
		// Haversine's formula
		double dLat = fromLat - toLat;
		double dLng = fromLng - toLng;
		return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(fromLat) * Math.cos(toLat)
				* Math.pow(Math.sin(dLng / 2), 2)));
	}

	/**
	 * Toggles the station's info-window flag so createMarkers can show the window again after a
	 * redraw; returning false keeps the map's own click handling.
	 */
	public boolean onMarkerClick(Marker marker) {

		if (mMarkerMaps != null) {
			Station station = mMarkerMaps.get(marker);
			if (station != null) {
				station.setInfoWindowShown(!station.isInfoWindowShown());
				Logg.e("onMarkerClick()");
			}
		}

		return false;
	}

	public ArrayList<FiltersListItem> getFilters() {
		return mFilters;
	}

	public void setFilters(ArrayList<FiltersListItem> filters) {
		mFilters = filters;
	}

	/**
	 * Applies the current filters to mStations and redraws the map.
	 */
	public void filterMarkers() {
		mStations = filterMarkers(mStations);
	}

	/**
	 * When the argument is not null, sets the filtered flag on each station in mStations and on
	 * the pending morph stations, then redraws. The list passed in is returned.
	 */
	public ArrayList<Station> filterMarkers(ArrayList<Station> filterStation) {
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}

		ArrayList<Station> stations = new ArrayList<Station>();
		ArrayList<Integer> filters = new ArrayList<Integer>();
		// With no selected ids every station is shown unfiltered.
		if (mFilters != null) {
			for (FiltersListItem fl : mFilters) {
				filters.add(fl.getId());
			}
		}

		if (filterStation != null) {
			ArrayList<Station> current_stations = mStations;
			for (Station station : current_stations) {
				if (!mIsDirectionMode) {
					station.setFiltered(true);
					if (filters.isEmpty()) {
						station.setFiltered(false);
					} else {
						if (mFilters != null) {
							if (mFilters.size() == 0) {

							}
							if (station.getFilters() != null) {

								// A station stays unfiltered only when it carries every selected
								// id. With filters 5 and 7 selected, a station tagged 5, 7 and 9
								// shows unfiltered and one tagged only 5 shows filtered.
								if (station.getFilters().containsAll(filters)) {
									station.setFiltered(false);
								} else {
									station.setFiltered(true);
								}

								// Stations tagged with both 341 and 342 stay filtered when 341 is selected without 342
								if (station.getFilters().contains(341) && station.getFilters().contains(342)) {
									if (filters.contains(341)) {
										station.setFiltered(true);
									}
									// Selecting both ids undoes the rule above and shows the
									// station unfiltered again.
									if (filters.contains(341) && filters.contains(342)) {
										station.setFiltered(false);
									}
								}

							}
						}
					}
					stations.add(station);
				} else {
					if (station.isDestination()) {
						stations.add(station);
					} else {
						stations.add(station);
					}
				}
			}

			// Pending morph stations get the same basic rule, without the special case for the two
			// ids, so their icons match once drawn.
			if (mStationsAnimate != null) {
				for (Station station : mStationsAnimate) {
					if (!mIsDirectionMode) {
						station.setFiltered(true);
						if (filters.isEmpty()) {
							station.setFiltered(false);
						} else {
							if (mFilters != null) {
								if (station.getFilters() != null) {
									if (station.getFilters().containsAll(filters)) {
										station.setFiltered(false);
									} else {
										station.setFiltered(true);
									}
								}
							}
						}
					}
				}
			}

			// Runs even for an empty list, which clears the map.
			createMarkers(stations);
		}
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
		return filterStation;
	}

	/**
	 * Requests stations for the given bounds. A failed request comes back as null, which
	 * apiRecievedLoadMarkers reports as a timeout.
	 */
	public void loadMarkers(LatLngBounds latLngBounds) {
		// Shown here and hidden again in apiRecievedLoadMarkers.
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}

		// The server URL depends on the country description in the settings.
		String serverUrl = Constants.getUrl(mAppSettings.getCountry().getDescription());

		ApiHandler.loadMarkers(serverUrl, latLngBounds, mAppSettings.getCountryId(), new LoadMarkersCallback() {
			@Override
			public void success(final ArrayList<Station> stationList) {
				// The callback may arrive off the UI thread, so the result is handled on it; once
				// the map has gone there is nothing to show it on.
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						apiRecievedLoadMarkers(stationList);
					}
				});
			}

			@Override
			public void fail() {
			}
		});
	}

	/**
	 * Handles a station list. Null shows the timeout dialog and an empty list changes nothing.
	 * Only the first element's status is checked, for the whole list. A non-OK status clears
	 * stations and may prompt once for the nearest location.
	 */
	public void apiRecievedLoadMarkers(ArrayList<Station> result) {
		if (mProgress != null)
			mProgress.setVisibility(View.INVISIBLE);
		if (getActivity() != null) {
			if (result != null) {
				if (result.size() > 0) {
					if (result.get(0).getStatus().compareToIgnoreCase("OK") == 0) {
						mInitialAskToJump = true;
						// Favourites are keyed by station id as text, so a station whose id is a
						// stored key is marked as a favourite.
						SharedPreferences sp = getActivity().getSharedPreferences("gffusfavorites",
								Context.MODE_PRIVATE);
						Map<String, ?> allEntries = sp.getAll();
						mStationsAnimate = new ArrayList<Station>();

						ArrayList<Station> mStationsPrevRemove = new ArrayList<Station>();
						ArrayList<Station> mStationsPrevClusters = new ArrayList<Station>();
						ArrayList<Station> mStationsPrev = new ArrayList<Station>();

						// Old stations in view may contract into new clusters, and old clusters in
						// view may expand into new stations.
						if (mStations != null) {
							for (Station s : mStations)

								if (isInVisibleRegion(s, null)) {
									mStationsPrev.add(s);
									mStationsPrevRemove.add(s);
									if (s.getId() == 0) {
										mStationsPrevClusters.add(s);
									}
								}
						}

						mStations = new ArrayList<Station>();

						for (Station s : result) {
							if (allEntries.containsKey(String.valueOf(s.getId()))) {
								s.setFavorite(true);
							}
							mStations.add(s);

							// During a cluster zoom new markers spread from the clicked cluster
							// instead, so no pairing is done.
							if (mZoomWithoutReloading != true) {
								if (s.getId() == 0) {
									// Only clusters whose bounds reach the visible region absorb old stations
									Station sw = new Station();
									Station ne = new Station();
									sw.setLatitude(s.getClusterBounds().southwest.latitude);
									sw.setLongitude(s.getClusterBounds().southwest.longitude);
									ne.setLatitude(s.getClusterBounds().northeast.latitude);
									ne.setLongitude(s.getClusterBounds().northeast.longitude);

									// Only clusters with a corner in view take in old stations.
									if (isInVisibleRegion(sw, null) || isInVisibleRegion(ne, null)) {
										// Decrementing i and k after a removal keeps the loop on
										// the next element. Each old station joins at most the
										// first matching cluster.
										for (int i = 0, k = mStationsPrevRemove.size(); i < k; i++) {
											if (isInVisibleRegion(mStationsPrevRemove.get(i), s.getClusterBounds())) {
												mStationsPrevRemove.get(i).assignBelongsTo(s, Station.Clustering.CONTRACTING);
												mStationsAnimate.add(mStationsPrevRemove.get(i));
												mStationsPrevRemove.remove(mStationsPrevRemove.get(i));
												i--;
												k--;
											}
										}
									}
								} else {
									// A new station inside an old cluster's bounds expands out of
									// it. It leaves mStations here and is added back when its
									// animation ends.
									for (Station cluster : mStationsPrevClusters) {
										if (isInVisibleRegion(s, cluster.getClusterBounds())) {
											s.assignBelongsTo(cluster, Station.Clustering.EXPANDING);
											mStationsAnimate.add(s);
											mStations.remove(s);
										}
									}
								}
							}
						}

						// Distances are set before filtering so the redraw shows the current
						// values.
						estimateDistances();

						mStations = filterMarkers(mStations);
					} else {
						if (mStations != null) {
							mStations.clear();
						}
						// The prompt appears only while the map is visible, and only once until a
						// successful load allows it again.
						if (mInitialAskToJump && mInterface.isMapVisible()) {
							showDialog(DialogBuilder.DialogType.PROMPT_FOR_NEAREST_LOCATION);
							mInitialAskToJump = false;
						}
					}
				}
			} else {
				showDialog(DialogBuilder.DialogType.CONNECTION_TIMED_OUT);
			}
		}

		if (mProgress != null)
			mProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets straight-line distance text from the origin, rounded to a whole number. 8046.7 m in
	 * imperial units gives 5.0 and the text 5 mi. Nothing changes without an origin or units.
	 */
	private void estimateDistances() {

		if (mOrigin != null) {
			Location one = new Location("");
			one.setLatitude(mOrigin.latitude);
			one.setLongitude(mOrigin.longitude);

			if (mStations != null) {

				for (Station station : mStations) {
					Location two = new Location("");
					two.setLatitude(station.getLatitude());
					two.setLongitude(station.getLongitude());
					double d = one.distanceTo(two);
					String units;
					if (getUnits() != null) {
						if (getUnits() == Constants.Units.IMPERIAL) {
							d = d / 1609.34;
							units = " mi";
						} else {
							d = d / 1000.0;
							units = " km";
						}
						station.setDist(d);

						station.setDistance(new DecimalFormat("#").format(d) + units);
					}
				}
			}
		}
	}

	/**
	 * Marks only the station whose id matches as the destination, then requests the route.
	 */
	public void addDirectionsToMap(Station station) {
		boolean hasBeam = true;
		if (mStations != null) {
			for (Station s : mStations) {
				if (s.getId() == station.getId()) {
					// Only the station asked for is the destination.
					s.setDestination(hasBeam);
				} else {
					s.setDestination(false);
				}
			}
		}

		getDirections(station);
	}

	/**
	 * Sends units as the lower-case enum name, the first two letters of the language ISO code and
	 * the destination as a lat,lng string such as 40.0,-75.0.
	 */
	private void getDirections(Station station) {
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}

		String serverUrl = getActivity().getResources().getString(R.string.url_directions);
		String units = mAppSettings.getUnits().toString().toLowerCase();
		String languageIso = mAppSettings.getLanguage().getIso().substring(0, 2);
		String destination = station.getLatitude() + "," + station.getLongitude();

		ApiHandler.getDirections(serverUrl, languageIso, units, mOrigin, destination, station, getActivity(),
				new GetDirectionsCallback() {
					@Override
					public void success(Station station, GoogleDirections result) {
						apiRecievedGetDirections(station, result);
					}

					@Override
					public void fail() {
					}
				});
	}

	/**
	 * Metres divided by 1609.34, so 3218.68 m gives 2.0 miles.
	 */
	private Double getDistancePointToPoint(Location mapLocation1, Location mapLocation2) {
		return mapLocation1.distanceTo(mapLocation2) / 1609.34;
	}

	/**
	 * ZERO_RESULTS shows the failure dialog. Otherwise direction mode starts and markers are
	 * redrawn before the route is drawn, because createMarkers clears the map and would wipe a
	 * line added earlier.
	 */
	private void apiRecievedGetDirections(Station station, GoogleDirections result) {

		if (result != null) {
			if (result.getStatus().compareToIgnoreCase("ZERO_RESULTS") == 0) {
				showDialog(DialogBuilder.DialogType.FAILED_TO_GET_DIRECTION);
			} else {
				mIsDirectionMode = true;
				filterMarkers();

				PolylineOptions rectLine = new PolylineOptions().width(DIRECTIONS_WIDTH).color(
						getResources().getColor(R.color.directions_line));

				if (result.getSteps() != null) {
					for (GoogleSteps step : result.getSteps()) {
						for (LatLng poly : step.getPolyline()) {
							rectLine.add(poly);
						}
					}
				}

				if (mMap != null) {
					mMap.addPolyline(rectLine);
				}

				mDirections = result;
				if (mDirections.getSteps() != null) {
					// The start marker uses the default pin with hue 120; the end marker sits on
					// the station.
					mStartMarker = mMap.addMarker(new MarkerOptions().position(
							mDirections.getSteps().get(0).getStartLocation()).icon(
							BitmapDescriptorFactory.defaultMarker(120)));

					mEndMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(station.getLatitude(), station
							.getLongitude())));
				}
				// Centres the camera on the first step and places the step circles.
				loadTurnByTurn(0);
				if (mInterface != null) {
					mInterface.onEnterDirectionsMode(result);
				}
			}
		} else {
			showDialog(DialogBuilder.DialogType.CONNECTION_TIMED_OUT);
		}

		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An origin inside either fixed rectangle is replaced with that rectangle's fixed point.
	 */
	private void checkOriginOutliers() {
		// Move origins inside these areas to a fixed replacement point
		double north = -40.851493;
		double south = -40.921054;
		double east = 174.938156;
		double west = +174.810783;
		
		LatLng newRoss = new LatLng(-40.911196, 175.013344);
		checkOriginOutliers(north, south, west, east, newRoss);

		north = 35.152804;
		south = 35.117427;
		west = 33.416126;
		east = 33.447025;

		LatLng newCyprus = new LatLng(35.117427, 33.363254);
		checkOriginOutliers(north, south, west, east, newCyprus);

	}

	/**
	 * Strict comparisons, so an origin exactly on an edge stays as it is.
	 */
	private void checkOriginOutliers(double north, double south, double west, double east, LatLng destination) {

		if (mOrigin != null && mOrigin.latitude < north && mOrigin.latitude > south && mOrigin.longitude > west
				&& mOrigin.longitude < east) {
			mOrigin = destination;
		}
	}

	/**
	 * Step indexes run from 0 to the step count, where the count means the route's end. Above the
	 * count wraps to 0 and below 0 wraps to the count. With 3 steps, -1 shows the end of step 2
	 * and 4 shows step 0.
	 */
	public void loadTurnByTurn(int nextStep) {
		if (mDirections != null) {
			if (mDirections.getSteps() != null) {

				float zoom = 15;

				if (nextStep > mDirections.getSteps().size()) {
					nextStep = 0;
				} else if (nextStep < 0) {
					nextStep = mDirections.getSteps().size();
				}

				GoogleSteps loc = new GoogleSteps();
				LatLng mid;
				// At the route's end loc stays a new GoogleSteps, so the circles take its
				// locations; where these are null, the circles are removed.
				if (nextStep == mDirections.getSteps().size()) {
					mid = mDirections.getSteps().get(nextStep - 1).getEndLocation();
				} else {
					loc = mDirections.getSteps().get(nextStep);
					mid = loc.getStartLocation();
				}

				if (mMap != null) {
					// Zooms to level 15 on the step start, or on the route end.
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mid, zoom));

					if (mCurrentCircle == null) {
						MarkerOptions mo = new MarkerOptions().icon(
								BitmapDescriptorFactory.fromResource(R.drawable.ic_circle_current))
								.position(loc.getStartLocation()).anchor(.5f, .5f);

						mCurrentCircle = mMap.addMarker(mo);
					} else {
						if ((loc.getStartLocation()) != null) {
							mCurrentCircle.setPosition(loc.getStartLocation());
						} else {
							mCurrentCircle.remove();
							mCurrentCircle = null;
						}
					}

					if (mNextCircle == null) {
						MarkerOptions mo = new MarkerOptions().icon(
								BitmapDescriptorFactory.fromResource(R.drawable.ic_circle_next))
								.position(loc.getEndLocation()).anchor(.5f, .5f);

						mNextCircle = mMap.addMarker(mo);
					} else {
						if ((loc.getEndLocation()) != null) {
							mNextCircle.setPosition(loc.getEndLocation());
						} else {
							mNextCircle.remove();
							mNextCircle = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Restores the saved viewport and leaves direction mode. The circle references are dropped
	 * because filterMarkers redraws through createMarkers, which clears the map along with the
	 * route.
	 */
	public void exitDirectionMode() {

		restoreCapturedViewPort();
		mIsDirectionMode = false;

		mCurrentCircle = null;
		mNextCircle = null;

		filterMarkers();
	}

	/**
	 * Entering uses the nothing animation and leaving slides out to the right with an overshoot;
	 * the listener does nothing.
	 */
	@SuppressLint("NewApi")
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		Animation anim;

		if (enter) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.nothing);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right_overshoot);
		}

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			};

			@Override
			public void onAnimationRepeat(Animation animation) {
			};

			@Override
			public void onAnimationStart(Animation animation) {
			};
		});

		return anim;
	}

	/**
	 * Sets the progress bar to any View visibility constant, if the bar exists.
	 */
	@SuppressLint("NewApi")
	public void startProgress(int visibility) {
		if (mProgress != null) {
			mProgress.setVisibility(visibility);
		}
	}

	public LatLng getOrigin() {
		return mOrigin;
	}

	public void setDelayedBounds(Bounds b) {
		this.mDelayedBounds = b;
	}

	public Bounds getDelayedBounds() {
		return this.mDelayedBounds;
	}

	/**
	 * A cluster click with bounds sets the zoom mode and remembers the marker before loadMarkers,
	 * so redrawn markers start on the cluster. The camera then moves to the cluster's bounds. Any
	 * other brand opens the station selection.
	 */
	public void onInfoWindowClick(Marker marker) {
		if (mMarkerMaps != null) {
			Station station = mMarkerMaps.get(marker);
			if (station != null) {
				if (station.getBrand() != null) {
					if (station.getBrand().compareToIgnoreCase("null") == 0) {

						if (station.getClusterBounds() != null) {
							mInterface.flurry("Cluster_Selected");
							Bounds bnd = new Bounds();
							bnd.setSWbounds(station.getClusterBounds().southwest);
							bnd.setNEbounds(station.getClusterBounds().northeast);
							mZoomWithoutReloading = true;

							mCenterMarker = marker;

							loadMarkers(station.getClusterBounds());
							moveCamera(bnd);
						}
					} else {
						if (mInterface != null) {
							FlurryAgent.logEvent("Station_Selected_From_Map");
							mInterface.onStationListSelected(station);
						}
					}
				}
			}
		}
	}

	public boolean isDirectionMode() {
		return mIsDirectionMode;
	}

	/**
	 * Asks the server for the station nearest the origin; the reply goes to
	 * apiRecievedGetNearestStations.
	 */
	public void getNearestStation() {
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}

		String serverUrl = Constants.getUrl(mAppSettings.getCountry().getDescription());
		ApiHandler.getNearestStation(serverUrl, mOrigin, mAppSettings.getCountryId(), getActivity(),
				new GetNearestStationCallback() {
					@Override
					public void success(Station station) {
						apiRecievedGetNearestStations(station);
					}

					@Override
					public void fail() {
					}
				});
	}

	/**
	 * Moves the camera to a box extending 0.005 degrees on each side of the station, or shows the
	 * timeout dialog when it has no coordinates.
	 */
	private void apiRecievedGetNearestStations(Station result) {
		if (result.getLatitude() != null && result.getLongitude() != null) {
			double small = 0.005;
			LatLng latLngSW = new LatLng(result.getLatitude() - small, result.getLongitude() - small);
			LatLng latLngNE = new LatLng(result.getLatitude() + small, result.getLongitude() + small);

			Bounds bnd = new Bounds();
			bnd.setNEbounds(latLngNE);
			bnd.setSWbounds(latLngSW);
			moveCamera(bnd);
		} else {
			showDialog(DialogBuilder.DialogType.CONNECTION_TIMED_OUT);
		}
	}

	/**
	 * Saves the visible bounds and their centre; restoreCapturedViewPort, run by
	 * exitDirectionMode, animates back to them.
	 */
	public void captureViewPort() {
		if (mMap != null) {
			mCaptureViewPort.setBounds(mMap.getProjection().getVisibleRegion().latLngBounds);
			mCaptureViewPort.setCenter(mCaptureViewPort.findCenter());
		}
	}

	private void restoreCapturedViewPort() {
		if (mCaptureViewPort != null && mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mCaptureViewPort.getLatLngBounds(), 0));
		}
	}
	
	/**
	 * Pads the map bottom by an eighth of the screen height, so 1920 px gives 240 px.
	 */
	public void addBottomMargin()
	{
		if (mMap != null){
			
			int pos = (int) (mHeight * .125);
			mMap.setPadding(0, 0, 0, pos);
		}
	}
	
	/**
	 * Clears all map padding.
	 */
	public void removeBottomMargin()
	{
		if (mMap != null){
			mMap.setPadding(0, 0, 0, 0);
		}
	}
}
