/*
 * Fetches the stations inside a map's visible bounds through the inherited getResponse and parses
 * each entry of the reply into a Station. getStations is static and, like the sensor flag, works
 * only on class-level state, so the shared instance and any new one see the same values. Each
 * construction replaces the inherited timer that getStations starts.
 */
package com.ralranex.fuelfinder_lib.network;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.SystemTimer;
import com.ralranex.fuelfinder_lib.domainobjects.Station;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerHelper extends NetworkHelper {
	/**
	 * Created when the class loads; because the constructor is also public, it need not be the
	 * only instance.
	 */
	private static final MarkerHelper	mSingleton	= new MarkerHelper();
	private static Context				mContext	= null;
	/**
	 * Separate from GeoCoder's flag; setSensor can only store "true" or "false", in any case.
	 */
	private static       String sensor  = "true";

	/**
	 * MarkerHelper constructor
	 */
	public MarkerHelper() {
		mTimer = new SystemTimer();
	}

	public void setSensor(final String sensor) {
		if ((sensor.equalsIgnoreCase("true")) || (sensor.equalsIgnoreCase("false"))) {
			MarkerHelper.sensor = sensor;
		}
	}


	public static String getSensor() {
		return sensor;
	}


	public static Context getContext() {
		return mContext;
	}

	public static MarkerHelper getInstance() {
		return mSingleton;
	}
	/**
	 * builds the call to the getStations webservice.
	 * 
	 * @param params
	 *            the map bounds to search in
	 * @return the stations found, or null when no bounds are given or the request fails
	 */
	public static ArrayList<Station> getStations(final LatLngBounds params) {
		mTimer.startTimer();
		Logg.e("params: " + params);
		ArrayList<Station> list = null;
		// With null bounds no request is made and null is returned.
		if (params != null) {
			final LatLng paramsNE = params.northeast;
			final LatLng paramsSW = params.southwest;

			final Double neLat = paramsNE.latitude;
			final Double neLon = paramsNE.longitude;
			final Double swLat = paramsSW.latitude;
			final Double swLon = paramsSW.longitude;

			final String nelat = neLat.toString();
			final String nelon = neLon.toString();
			final String swlat = swLat.toString();
			final String swlon = swLon.toString();
			// Coordinates are written as Double.toString text, e.g.
			// "getStations&ne=45.5,-122.6&sw=45.4,-122.7", followed by the inherited country and
			// language ids.
			String request = "getStations&ne=" + nelat + "," + nelon + "&sw=" + swlat + "," + swlon 
						+ "&countryId=" + mCountryId + "&langId=" + mLanguageId;

			// A network or parse failure returns null, which callers tell from an empty area.
			list = new ArrayList<Station>();

			try {
				final String responseString = getResponse(request, true, true);
				final JSONObject object = new JSONObject(responseString);

				final int status = object.getInt("status");
				// A status of -1 yields a one-element list whose Station carries the server
				// message as its status, so callers must check that entry rather than treat it as
				// a station. Any other status reads stationArr.
				if (status == -1) {
					final Station station = new Station();
					station.setStatus(object.getString("message"));
					list.add(station);
				} else {
					final JSONArray resultsArray = object.getJSONArray("stationArr");
					for (int i = 0; i < resultsArray.length(); i++) {
						final JSONObject objectStation = resultsArray.getJSONObject(i);
						// ApiBuilder.parseStation maps the fields; a single bad entry throws
						// JSONException and discards the whole list.
						final Station station = ApiBuilder.parseStation(objectStation);
						list.add(station);
					}
				}
			} catch (final IOException e) {
				e.printStackTrace();
				list = null;
			} catch (final JSONException e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
}
