/*
 * Runs each server request on its own new thread so the caller does not block. Every method builds
 * a fresh ApiBuilder or GeoCoder, sets the server URL and any ids (ints are turned into text, so
 * 12 becomes "12"), calls one blocking fetch and hands its result, unchecked, to the callback's
 * success. Methods that are given an Activity post that call through runOnUiThread and pass the
 * application context to the fetch. loadMarkers and register take no Activity and call back on the
 * worker thread. Of the methods shown, only register ever calls fail.
 */
package com.ralranex.fuelfinder_lib.network;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.domainobjects.Promotion;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.domainobjects.StationFeature;
import com.ralranex.fuelfinder_lib.interfaces.GateKeeperCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetAddressCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetAllLangsCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetCountriesCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetDirectionsCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetDistanceCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetMenuImageByRegionCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetNearestStationCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadFiltersCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadMarkersCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadPromosCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadSettingsLangTaskCallback;
import com.ralranex.fuelfinder_lib.interfaces.LoadStationsDetailsCallback;
import com.ralranex.fuelfinder_lib.interfaces.PullCopyCallback;
import com.ralranex.fuelfinder_lib.interfaces.RegisterCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no fields, and every method is static.
 */
public class ApiHandler {
	
	/**
	 * Fetches the complete language list from the given server and posts it to success on the UI
	 * thread.
	 */
	public static void getAllLangs(final String server, final Activity activity, final GetAllLangsCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				// This call blocks the worker thread until the request returns, and nothing is
				// posted before then.
				final ArrayList<Language> languages = apiBuilder.getAllLangs(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(languages);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Takes no server argument: the country list always comes from the URL that Constants gives
	 * for great britain.
	 */
	public static void getCountries(final Activity activity, final GetCountriesCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(Constants.getUrl("great britain")); // default country
				final ArrayList<Country> countries = apiBuilder.getCountries(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(countries);
					}
				});
			}
		}).start();
	}

	/**
	 * Computes distances from origin to the given stations through GeoCoder. The GeoCoder's result
	 * list, not the stations argument, is what reaches success.
	 */
	public static void getDistance(final String server, final String units, final LatLng origin, final ArrayList<Station> stations, final Activity activity, final GetDistanceCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				GeoCoder geoCoder = new GeoCoder(activity.getApplicationContext());
				// Called through the class name, so it is a static setter and not tied to the
				// geoCoder instance.
				GeoCoder.setServerUrl(server);

				// The literal text null, in any letter case, means no units were chosen, so
				// setUnits is skipped.
				if (units.compareToIgnoreCase("null") != 0) {
					geoCoder.setUnits(units);
				}

				geoCoder.setOrigin(origin);

				final ArrayList<Station> distance = geoCoder.getDistanceDirect(stations);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(distance);
					}
				});

			}
		}).start();
	}

	/**
	 * Fetches the languages for one country. countryId is sent as text (44 becomes "44") and is
	 * echoed to success, so the caller knows which country the list belongs to.
	 */
	public static void loadSettingsLangTask(final String server, final int countryId, String checkId, final Activity activity, final LoadSettingsLangTaskCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				apiBuilder.setCountryId(countryId+"");
				final ArrayList<Language> languages = apiBuilder.getLangForCountry(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(languages, countryId);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs the same request as loadSettingsLangTask and reports through the same callback type.
	 */
	public static void loadOnBoardingLangTask(final String server, final int countryId, final String compareTo, final Activity activity, final LoadSettingsLangTaskCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				apiBuilder.setCountryId(countryId+"");
				final ArrayList<Language> languages = apiBuilder.getLangForCountry(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(languages, countryId);
					}
				});
			}
		}).start();
	}

	/**
	 * Loads the feature details of one station, identified by country, language and station ids.
	 */
	public static void loadStationsDetails(final String server, final int languageId, final int countryId, final int stationId, final Activity activity, final LoadStationsDetailsCallback callback) {
		// The try covers only creating and starting the thread. Anything thrown inside run happens
		// later, on the worker thread, and is not caught here.
		try {
			new Thread (new Runnable () {
				@Override
				public void run () {
					final ApiBuilder apiBuilder = new ApiBuilder();
					apiBuilder.setCountryId(countryId+"");
					apiBuilder.setLanguageId(languageId+"");
					apiBuilder.setStationId(stationId+"");
					apiBuilder.setServerUrl(server);
					final StationFeature features = apiBuilder.getFeaturesForStation(activity.getApplicationContext());

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.success(features);
						}
					});
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server for the station nearest to currentLocation within the given country.
	 */
	public static void getNearestStation(final String server, final LatLng currentLocation, final int countryId, final Activity activity, final GetNearestStationCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				apiBuilder.setCountryId(countryId+"");
				final Station station = apiBuilder.getNearestStation(currentLocation, activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(station);
					}
				});
			}
		}).start();
	}

	/**
	 * Fetches a route from currentLatLng to stationLatLng, which is given as text. The station
	 * itself is not sent; it is only handed back with the route so the caller can pair them.
	 */
	public static void getDirections(final String server, final String language, final String units, final LatLng currentLatLng, final String stationLatLng, final Station station, final Activity activity, final GetDirectionsCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final GeoCoder geoCoder = new GeoCoder(activity.getApplicationContext());
				geoCoder.setServerUrl(server);
				geoCoder.setUnits(units);
				geoCoder.setLanguage(language);
				geoCoder.setOrigin(currentLatLng);
				geoCoder.setDestination(stationLatLng);
				final GoogleDirections gDirs = geoCoder.getRouteStep();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(station, gDirs);
					}
				});
			}
		}).start();
	}

	/**
	 * Looks up stations inside the map bounds for a country. With no Activity given, success runs
	 * on this worker thread, so the caller must move to the UI thread before touching views.
	 */
	public static void loadMarkers(final String server, final LatLngBounds bounds, final int countryId, final LoadMarkersCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				new MarkerHelper();
				// These calls go through the class name, so they are static and act on no
				// particular instance.
				MarkerHelper.setServerUrl(server);
				MarkerHelper.setCountryId(countryId + "");
				ArrayList<Station> stations = MarkerHelper.getStations(bounds);

				callback.success(stations);
			}
		}).start();
	}

	/**
	 * Geocodes free address text into Bounds through GeoCoder's static methods.
	 */
	public static void getAddress(final String server, final String address, final Activity activity, final GetAddressCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				new GeoCoder(activity.getApplicationContext());
				GeoCoder.setServerUrl(server);
				final Bounds bounds = GeoCoder.getGeocode(address);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(bounds);
					}
				});
			}
		}).start();
	}

	/**
	 * Loads promotions for a language; this method sets no country id.
	 */
	public static void loadPromos(final String server, final int languageId, final Activity activity, final LoadPromosCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				apiBuilder.setLanguageId(languageId+"");
				final ArrayList<Promotion> promos = apiBuilder.getPromos(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(promos);
					}
				});
			}
		}).start();
	}

	/**
	 * Loads drawer menu items for the given language from the server.
	 */
	public static void getMenuImageByRegion(final String server, final int languageId, final Activity activity, final GetMenuImageByRegionCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				apiBuilder.setLanguageId(languageId+"");
				final ArrayList<DrawerListItem> menu = apiBuilder.getMenuImageByRegion(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(menu);
					}
				});
			}
		}).start();
	}

	/**
	 * Loads filters for a country and sends the country name as its title, alongside the country
	 * and language ids.
	 */
	public static void loadFilters(final String server, final int countryId, final int languageId, final String countryName, final Activity activity, final LoadFiltersCallback callback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(server);
				apiBuilder.setCountryId(countryId+"");
				apiBuilder.setCountryTitle(countryName);
				apiBuilder.setLanguageId(languageId+"");
				final ArrayList<FiltersListItem> filters = apiBuilder.getFilters(activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.success(filters);
					}
				});
			}
		}).start();
	}

	/**
	 * Sends the two version strings to the fixed great britain server, as getCountries does, and
	 * passes the raw response string to success without parsing it.
	 */
	public static void gateKeeper(final String versionInit, final String versionIso, final Activity activity, final GateKeeperCallback gateKeeperCallback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setServerUrl(Constants.getUrl("great britain"));
				final String response = apiBuilder.gateKeeper(versionInit, versionIso, activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gateKeeperCallback.success(response);
					}
				});
			}
		}).start();
	}

	/**
	 * Registers a device for push notifications. The boolean result selects success or fail, and
	 * both run on this worker thread because no Activity is given.
	 */
	public static void register(final String server, final String deviceId, final int languageId, final String deviceType, final RegisterCallback registerCallback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				Log.d("regPN", "the server" + server);
				// Called through the class name here, unlike the instance calls in the other
				// methods, so it is static.
				ApiBuilder.setServerUrl(server);
				Log.d("regPN", "Device is " + deviceId + "; Language is " + languageId);
				if (apiBuilder.registerPushNotification(deviceId, languageId, deviceType)) {
					Log.d("regPN", "Registration SUCCESSFUL");
					registerCallback.success();
				} else {
					Log.d("regPN", "Registration FAILED");
					registerCallback.fail();
				}
			}
		}).start();
	}

	/**
	 * Fetches copy text for every id in Copy.COPY_IDS. The server goes to setmCopyServerUrl, a
	 * different setter from the setServerUrl used elsewhere.
	 */
	public static void pullCopy(final String server, final int countryId, final int languageId, final Activity activity, final PullCopyCallback pullCopyCallback) {
		new Thread (new Runnable () {
			@Override
			public void run () {
				final ApiBuilder apiBuilder = new ApiBuilder();
				apiBuilder.setmCopyServerUrl(server);
				apiBuilder.setCountryId(countryId+"");
				apiBuilder.setLanguageId(languageId+"");
				final HashMap<String, String> copies = apiBuilder.getCopyById(Copy.COPY_IDS, null, activity.getApplicationContext());

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pullCopyCallback.success(copies);
					}
				});
			}
		}).start();
	}

}
