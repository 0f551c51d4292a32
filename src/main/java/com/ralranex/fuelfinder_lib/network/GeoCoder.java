/*
 * Builds query strings for Google geocoding, distance-matrix and directions requests from the
 * origin, destination, units, language and sensor settings, sends them through the inherited
 * response helpers, and turns the JSON replies into Bounds, Station and GoogleDirections objects.
 * Callers set the origin, and for routes the destination, before making a request. getDistance
 * sets the destination itself once per station, so afterwards the field holds the last station
 * with a non-zero id. The sensor flag and language are static, so a value set through any instance
 * applies to every GeoCoder and to the static getGeocode. When the service answers
 * OVER_QUERY_LIMIT, getGeocode retries through queryOverlimit and getDistance falls back to
 * straight-line distance.
 */
package com.ralranex.fuelfinder_lib.network;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.SystemTimer;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleSteps;
import com.ralranex.fuelfinder_lib.domainobjects.Station;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google GeoCoder with directions, distance etc.
 */
public class GeoCoder extends NetworkHelper {
	/**
	 * Origin and destination hold either free text or "lat,lng" text. The straight-line fallbacks
	 * split them on the comma and parse both halves as doubles, so only the "lat,lng" form works
	 * there.
	 */
	private String	mOrigin		= null;
	private String	mDestination= null;
	/**
	 * Sent as the units parameter. The distance methods treat "imperial" (and, in
	 * getDistanceDirect, "mi") as miles and anything else as kilometres.
	 */
	private String	mUnits		= "imperial";
	/**
	 * Static, so one setLanguage call affects every instance. When it is null, the language
	 * parameter is left out of every query.
	 */
	private static String	mLang;
	/**
	 * Static like mLang; setSensor can only store "true" or "false", in any case.
	 */
	private static String	mSensor	= "true";


	/**
	 * The static getContext and getGeocode read mContext and mTimer, so both are static fields and
	 * each new instance replaces the values that all the others see.
	 */
	public GeoCoder(final Context context) {
		mContext = context;
		mTimer = new SystemTimer();
	}

	public void setLanguage(final String lang) {
		mLang = lang;
	}

	public void setOrigin(final String origin) {
		mOrigin = origin;
	}

	/**
	 * A null LatLng keeps the previous origin; otherwise the origin becomes text such as
	 * "12.5,-3.25".
	 */
	public void setOrigin(final LatLng origin) {
		if (origin != null) {
			mOrigin = origin.latitude + "," + origin.longitude;
		}
	}

	public void setDestination(final String dest) {
		mDestination = dest;
	}

	public void setDestination(final LatLng dest) {
		mDestination = dest.latitude + "," + dest.longitude;
	}

	public void setSensor(final String sensor) {
		// Any value other than true or false, in any case, is ignored and the old flag is kept; a
		// spelling such as "TRUE" is stored as given.
		if ((sensor.equalsIgnoreCase("true")) || (sensor.equalsIgnoreCase("false"))) {
			mSensor = sensor;
		}
	}


	public static String getSensor() {
		return mSensor;
	}


	public static Context getContext() {
		return mContext;
	}

	/**
	 * Sends a geocoding request for a fixed address and discards the reply. It returns 1 when a
	 * response came back and -1 when getResponse threw IOException.
	 */
	public Integer getGeocodeInit() {
		mTimer.startTimer();
		String location1 = "Coos Bay, Oregon";
		location1 = encode(location1);
		int status = 0;

		try {
			getResponse("&address=" + location1 + "&sensor=" + mSensor, false);
			status = 1;
		} catch (final IOException e) {
			status = -1;
			e.printStackTrace();
		}

		return Integer.valueOf(status);
	}

	/**
	 * Builds and calls the Google geocoding service.
	 * 
	 * @param location
	 *            the address to look up
	 * @return the bounds of the first result, with the lookup status
	 */
	public static Bounds getGeocode(String location) {
		mTimer.startTimer();
		if (location != null)
			location = encode(location);
		final Bounds bounds = new Bounds();

		try {
			final SystemTimer tim = new SystemTimer();
			tim.startTimer();
			// The query looks like "&address=<encoded>&sensor=true", with "&language=xx" appended
			// only when a language has been set.
			final String responseString = getGeoResponse("&address=" + location + "&sensor=" + mSensor + (mLang != null ? "&language=" + mLang : ""), false, true);
			JSONObject object = new JSONObject(responseString);

			bounds.setStatus(object.getString("status"));

			boolean isValid = false;

			// At this point any status except ZERO_RESULTS counts as usable; the over-limit check
			// below may still change that.
			isValid = !(object.getString("status").compareToIgnoreCase("ZERO_RESULTS") == 0);

			// On OVER_QUERY_LIMIT the same query is sent again through queryOverlimit, and its
			// reply replaces the parsed object, so every field read below comes from the retry.
			if (object.getString("status").compareToIgnoreCase("OVER_QUERY_LIMIT") == 0) {
				final String overLimitResponse = queryOverlimit("&address=" + location + "&sensor=" + mSensor + (mLang != null ? "&language=" + mLang : ""));
				object = new JSONObject(overLimitResponse);

				if (object.getString("status").compareToIgnoreCase("ZERO_RESULTS") != 0) {
					isValid = true;
				} else {
					isValid = false;
				}
			}

			// For a usable reply the stored status is overwritten with "OK" and only the first
			// result is read: its formatted address, its viewport corners as the NE/SW bounds, and
			// geometry.location as the centre.
			if (isValid) {
				bounds.setStatus("OK");
				final JSONArray resultsArray = object.getJSONArray("results");

				final JSONObject address = resultsArray.getJSONObject(0);

				final String retAddress = address.get("formatted_address").toString();
				final JSONObject geometry = new JSONObject(address.get("geometry").toString());
				final JSONObject retBounds = new JSONObject(geometry.get("viewport").toString());
				final JSONObject retSW = new JSONObject(retBounds.get("southwest").toString());
				final JSONObject retNE = new JSONObject(retBounds.get("northeast").toString());
				final JSONObject centerLat = new JSONObject(geometry.get("location").toString());

				// The centre is passed on as strings read with getString, while the corners are
				// parsed into doubles for LatLng.
				bounds.setCenter(centerLat.getString("lat"), centerLat.getString("lng"));
				bounds.setAddress(retAddress);

				final LatLng NEloc = new LatLng(Double.parseDouble(retNE.get("lat").toString()), Double.parseDouble(retNE.get("lng").toString()));

				final LatLng SWloc = new LatLng(Double.parseDouble(retSW.get("lat").toString()), Double.parseDouble(retSW.get("lng").toString()));

				bounds.setNEbounds(NEloc);
				bounds.setSWbounds(SWloc);
			}

			Logg.e("getGeocode " + mTimer.stopTimer());
		} catch (final IOException e) {
			e.printStackTrace();
			bounds.setStatus("NOT_FOUND");
		} catch (final JSONException e) {
			e.printStackTrace();
			bounds.setStatus("NOT_FOUND");
		}
		return bounds;
	}

	/**
	 * Builds and calls the Google Distance Webservice
	 * 
	 * @param stations
	 *            the stations to measure the distance to
	 * @return copies of the stations with a non-zero id, with their distance set
	 */
	public ArrayList<Station> getDistance(final ArrayList<Station> stations) {
		mTimer.startTimer();
		final ArrayList<Station> retStations = new ArrayList<Station>();

		// Stations with id 0 are skipped and never returned. Every other station yields exactly
		// one copy, even when its request fails or the status is neither OK nor OVER_QUERY_LIMIT;
		// in that case the copy keeps the distance it was copied with.
		for (final Station station : stations) {
			double dist = 0.0;

			Station st = new Station();
			st = station.newCopy();

			if (station.getId() != 0) {
				// Overwrites mDestination, which both the query and the fallback below read.
				setDestination(station.getLatitude() + "," + station.getLongitude());

				final String param = "origins=" + mOrigin + "&destinations=" + mDestination + "&sensor=" + mSensor.toString() + "&units=" + mUnits
						+ (mLang != null ? "&language=" + mLang : "");
				try {
					// One distance-matrix request is made per station, with parameters like
					// "origins=1.5,2.5&destinations=3.5,4.5&sensor=true&units=imperial".
					final String responseString = getResponse(param, false);
					final JSONObject object = new JSONObject(responseString);

					if (object.getString("status").compareToIgnoreCase("OK") == 0) {
						final JSONArray arrayRows = object.getJSONArray("rows");
						// Only the first element of the first row is read, since each request has
						// one origin and one destination.
						final JSONObject obj = (JSONObject) arrayRows.get(0);
						final JSONObject elements = obj.getJSONArray("elements").getJSONObject(0);
						st.setDistance(elements.getJSONObject("distance").get("text").toString());
						if (st.getDistance() != null) {
							// The display text becomes a number by dropping thousands separators
							// and keeping the part before the first space: "1,234 mi" becomes
							// "1234 mi" and then 1234.0.
							final String distance = st.getDistance().replace(",", "").split(" ")[0];
							dist = Double.parseDouble(distance);
							st.setDist(dist);
						}
					} else if (object.getString("status").compareToIgnoreCase("OVER_QUERY_LIMIT") == 0) {
						// Fall back to the straight-line distance
						final Location location1 = new Location("");
						// Requires mOrigin in "lat,lng" form, because a text address makes
						// parseDouble throw NumberFormatException, which neither catch block
						// handles.
						String[] loc = mOrigin.split(",");
						location1.setLatitude(Double.parseDouble(loc[0]));
						location1.setLongitude(Double.parseDouble(loc[1]));

						final Location location2 = new Location("");
						loc = mDestination.split(",");
						location2.setLatitude(Double.parseDouble(loc[0]));
						location2.setLongitude(Double.parseDouble(loc[1]));

						// distanceTo returns metres. For example, 3218.68 m / 1609.34 gives 2.0
						// mi, which "#.##" formats as "2 mi"; in metric, 1500 m becomes "1.5 km".
						dist = location1.distanceTo(location2);

						if (mUnits.compareToIgnoreCase("imperial") == 0) {
							dist = dist / 1609.34;
						} else {
							dist = dist / 1000;
						}

						st.setDist(dist);
						st.setDistance(new DecimalFormat("#.##").format(dist) + (mUnits.compareToIgnoreCase("imperial") == 0 ? " mi" : " km"));
					}
				} catch (final IOException e) {
					e.printStackTrace();
				} catch (final JSONException e) {
					e.printStackTrace();
				}

				retStations.add(st);
			}
		}
		Logg.e("getDistance " + mTimer.stopTimer());
		return retStations;
	}

	/**
	 * Computes the straight-line distance from the origin to each station.
	 * 
	 * @param stations
	 *            the stations to measure the distance to
	 * @return the stations with a non-zero id, with their distance set
	 */
	public ArrayList<Station> getDistanceDirect(final ArrayList<Station> stations) {
		final ArrayList<Station> retStations = new ArrayList<Station>();

		// Unlike getDistance, this updates and returns the caller's own Station objects rather
		// than copies. With no origin set, nothing is measured and the list comes back empty.
		for (final Station station : stations) {
			if ((station.getId() != 0) && (mOrigin != null)) {
				final Location location1 = new Location("");
				String[] loc = mOrigin.split(",");
				location1.setLatitude(Double.parseDouble(loc[0]));
				location1.setLongitude(Double.parseDouble(loc[1]));

				final Location location2 = new Location("");
				location2.setLatitude(station.getLatitude());
				location2.setLongitude(station.getLongitude());

				double dist = 0.0;
				String units = "";

				dist = location1.distanceTo(location2);
				// Callers pass "mi" or "km"; the default "imperial" counts as miles too.
				if (mUnits.compareToIgnoreCase("mi") == 0 || mUnits.compareToIgnoreCase("imperial") == 0) {
					// The unit label comes from the Copy text table rather than being a fixed
					// suffix.
					units = String.valueOf(Copy.getCopy("9470"));
					dist = dist / 1609.34;
				} else {
					units = String.valueOf(Copy.getCopy("9469"));
					dist = dist / 1000;
				}

				station.setDist(dist);
				// The "#" pattern shows whole units only: 4023 m is 2.4998 mi and is shown as "2"
				// plus the label, while setDist keeps the unrounded value.
				station.setDistance(new DecimalFormat("#").format(dist) + " " + units);
				retStations.add(station);
			}
		}
		return retStations;
	}

	/**
	 * Needs the origin and destination set first. It returns the directions with only the status
	 * filled in when the status is not OK, and returns null when the request or JSON parsing
	 * fails.
	 */
	public GoogleDirections getRouteStep() {
		mTimer.startTimer();
		final GoogleDirections dir = new GoogleDirections();
		final String param = "origin=" + mOrigin + "&destination=" + mDestination + "&sensor=" + mSensor.toString() + "&units=" + mUnits
				+ (mLang != null ? "&language=" + mLang : "");
		try {
			final String responseString = getResponse(param, false);
			final JSONObject object = new JSONObject(responseString);
			dir.setStatus(object.getString("status"));
			if (object.getString("status").compareToIgnoreCase("OK") == 0) {

				final JSONArray arrayRoutes = object.getJSONArray("routes"); // Get array routes in the response
				// Only the first route and its first leg are read, so any further legs or routes
				// in the reply are ignored.
				final JSONObject obj = (JSONObject) arrayRoutes.get(0); // Get first object in routes array
				Object objOverViewPoly = obj.getJSONObject("overview_polyline").get("points");

				final JSONObject legs = obj.getJSONArray("legs").getJSONObject(0); // Get the first leg of the journey
				dir.setEndAddress(legs.getString("end_address"));

				final JSONArray steps = legs.getJSONArray("steps");
				for (int i = 0; i < steps.length(); i++) {
					final GoogleSteps step = new GoogleSteps();
					final JSONObject objStep = steps.getJSONObject(i);
					step.setDistance(objStep.getJSONObject("distance").getString("text"));
					step.setDuration(objStep.getJSONObject("duration").getString("text"));
					step.setStartLocation(getPointFromJsonObj(objStep.getJSONObject("start_location")));
					step.setEndLocation(getPointFromJsonObj(objStep.getJSONObject("end_location")));
					step.setHtml(objStep.getString("html_instructions"));
					// maneuver is optional in each step, so it is read only when present;
					// otherwise the step's field is left unset.
					if (objStep.has("maneuver")) {
						step.setManeuver(objStep.getString("maneuver"));
					}
					// Each step gets its own decoded point list, and the overview line for the
					// whole route is decoded after the loop.
					step.setPolyline(decodePolyline(objStep.getJSONObject("polyline").getString("points")));
					dir.addSteps(step);
				}

				dir.setOverview(decodePolyline(objOverViewPoly.toString()));
			}
			return dir;
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads "lat" and "lng" as doubles and throws JSONException if either is missing or not
	 * numeric.
	 */
	private static LatLng getPointFromJsonObj(final JSONObject point) throws JSONException {
		return new LatLng(point.getDouble("lat"), point.getDouble("lng"));
	}

	/**
	 * Decode a polyline string into a list of LatLng points.
	 * 
	 * @param encoded
	 *            The encoded string to create list of LatLng objects
	 * @return List of LatLng objects to create the polyline
	 */
	private static ArrayList<LatLng> decodePolyline(final String encoded) {

		final ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		// Each point is two variable-length numbers, latitude then longitude, each a delta from
		// the previous point. An empty string gives an empty list, and a string that ends
		// mid-number throws StringIndexOutOfBoundsException from charAt.
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 carries five data bits, lowest group first; a value of
				// 0x20 or more means another character follows.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit holds the sign. For example, "A" gives b = 2, so result is 2 and dlat is
			// 1, while "@" gives result 1 and dlat = ~0 = -1.
			final int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			final int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// The running totals are in units of 1e-5 degrees, so "AA" decodes to the single point
			// (0.00001, 0.00001).
			final LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}

		return poly;
	}


	public String getUnits() {
		return mUnits;
	}

	/**
	 * Accepts any string. getDistance treats everything except "imperial" as metric, while
	 * getDistanceDirect also accepts "mi" as miles.
	 */
	public void setUnits(final String units) {
		mUnits = units;
	}


	public void setContext(final Context context) {
		mContext = context;
	}
}
