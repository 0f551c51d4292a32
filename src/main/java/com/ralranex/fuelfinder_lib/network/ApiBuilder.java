/*
 * Fetches data from the app's server and the push CMS through one shared instance, and maps the
 * JSON answers onto domain objects. Every method that takes a context first stores it in the
 * inherited mContext. It then builds a method name with its parameters, using the country,
 * language and station ids held in fields. request parses the answer as an object, and
 * requestArray picks the named array from it. Lists with images block the calling thread once per
 * image, up to ten seconds each, while ImageDownloader fetches on its own thread. setStationId
 * must be called before getFeaturesForStation, which reads the stored id.
 */
package com.ralranex.fuelfinder_lib.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.Features;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.domainobjects.Promotion;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.domainobjects.StationFeature;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Builds the calls to the app's server and the push CMS, and turns their JSON answers into the
 * domain objects. A request that fails, or an answer that can't be read, gives null.
 */
public class ApiBuilder extends NetworkHelper {

	/**
	 * The one shared instance; every caller gets it from getInstance, so fields such as mStationId
	 * are shared by all of them.
	 */
	private static final ApiBuilder mSingleton = new ApiBuilder();
	/**
	 * Seconds that await waits on an image latch; after that the caller goes on without the image,
	 * and fetchImage then returns null.
	 */
	private static final int IMAGE_TIME_OUT = 10;

	/**
	 * Read by getFeaturesForStation; until setStationId is called, the request goes out with an
	 * empty stationId.
	 */
	private String mStationId = "";

	public static ApiBuilder getInstance() {
		return mSingleton;
	}

	public void setStationId(String stationId) {
		mStationId = stationId;
	}

	/**
	 * Asks the server whether this version may run; the answer holds the key sent with every
	 * later request.
	 */
	public String gateKeeper(String versionInit, String versionIso, Context context) {
		mContext = context;
		// Passes false as the flag that every other server request here passes as true; an answer
		// without a key, or a failed request, gives null.
		JSONObject object = request("gateKeeper&versionInit=" + encode(versionInit) + "&versionIso=" + encode(versionIso), false);
		return object == null ? null : object.optString("key", null);
	}

	public ArrayList<Country> getCountries(Context context) {
		mContext = context;
		// Each array element becomes a Country built from that element's JSON text.
		JSONArray array = requestArray("getCountries", "countries");
		if (array == null) {
			return null;
		}
		ArrayList<Country> countries = new ArrayList<Country>();
		for (int i = 0; i < array.length(); i++) {
			countries.add(new Country(array.optJSONObject(i).toString()));
		}
		return countries;
	}

	public ArrayList<Language> getAllLangs(Context context) {
		mContext = context;
		return parseLanguages(requestArray("getAllLanguages", "languages"));
	}

	public ArrayList<Language> getLangForCountry(Context context) {
		mContext = context;
		// Asks for the languages of the country whose id is held in the inherited mCountryId.
		return parseLanguages(requestArray("getLanguages&countryId=" + mCountryId, "languages"));
	}

	private ArrayList<Language> parseLanguages(JSONArray array) {
		if (array == null) {
			return null;
		}
		ArrayList<Language> languages = new ArrayList<Language>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			Language language = new Language(object.toString());
			// is_default is set explicitly after construction; an element without it counts as not
			// default.
			language.setIsDefaultLanguage(object.optBoolean("is_default", false));
			languages.add(language);
		}
		return languages;
	}

	public StationFeature getFeaturesForStation(Context context) {
		mContext = context;
		// Combines the station id from setStationId with the inherited country and language ids.
		JSONObject object = request("getStationDetails&stationId=" + mStationId + "&countryId=" + mCountryId
				+ "&langId=" + mLanguageId, true);
		// A failed request, or an answer without a station object, gives null.
		JSONObject station = object == null ? null : object.optJSONObject("station");
		if (station == null) {
			return null;
		}
		StationFeature features = new StationFeature();
		features.setBrand(station.optString("brand", null));
		features.setDesc(station.optString("d", null));
		features.setAddress(station.optString("address", null));
		features.setCity(station.optString("city", null));
		features.setRegion(station.optString("state", null));
		features.setCountry(station.optString("country", null));
		features.setZip(station.optString("z", null));
		features.setPhone(station.optString("phone", null));
		features.setMobile(station.optString("mobile", null));
		// optDouble gives NaN when lat or lon is missing, so a partial answer still yields an
		// object.
		features.setLat(station.optDouble("lat"));
		features.setLon(station.optDouble("lon"));
		features.setFilters(parseFilters(station.optJSONArray("filters")));
		JSONArray list = station.optJSONArray("features");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			Features feature = new Features();
			feature.setId(item.optInt("id"));
			feature.setName(item.optString("name", null));
			// isNull catches both a missing url and JSON null, which optString would otherwise
			// turn into the text "null"; a null url marks a feature without a badge image.
			feature.setUrl(item.isNull("url") ? null : item.optString("url", null));
			features.addFeature(feature);
		}
		JSONArray hours = station.optJSONArray("hours");
		for (int i = 0; hours != null && i < hours.length(); i++) {
			JSONObject item = hours.optJSONObject(i);
			// Each entry becomes a day/hours pair; a missing field becomes an empty string.
			features.addHours(new BasicNameValuePair(item.optString("day"), item.optString("hours")));
		}
		return features;
	}

	public Station getNearestStation(LatLng location, Context context) {
		mContext = context;
		// location must be non-null; its coordinates go into the query as plain decimal text.
		JSONObject object = request("getNearestStation&lat=" + location.latitude + "&lon=" + location.longitude
				+ "&countryId=" + mCountryId, true);
		JSONObject station = object == null ? null : object.optJSONObject("station");
		try {
			// Unlike the other calls this never returns null: a failed request, a missing station,
			// or a station without lat or lon (parseStation throws) all give an empty Station.
			return station == null ? new Station() : parseStation(station);
		} catch (JSONException e) {
			e.printStackTrace();
			return new Station();
		}
	}

	/** The promotions, each with its image fetched. */
	public ArrayList<Promotion> getPromos(Context context) {
		mContext = context;
		JSONArray array = requestArray("getPromotions&langId=" + mLanguageId, "promotions");
		if (array == null) {
			return null;
		}
		ArrayList<Promotion> promos = new ArrayList<Promotion>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			Promotion promo = new Promotion();
			promo.setPromoId(object.optInt("id"));
			promo.setActiveSlider(object.optBoolean("active_slider"));
			promo.setActivePage(object.optBoolean("active_page"));
			promo.setTargetNewPage(object.optString("target", null));
			// A missing img becomes an empty string, which fetchImage skips without making a
			// request.
			promo.setImgUrl(object.optString("img", ""));
			promo.setDuration(object.optLong("duration"));
			// Blocks for up to IMAGE_TIME_OUT seconds per promotion, so n promotions can hold the
			// caller about n times that long.
			promo.setImg(fetchImage(promo.getImgUrl()));
			// Chains the promotions in order: with A, B and C, A's next is B, B's next is C, and
			// C's next is left unset. get(i - 1) is the previous promo because every pass adds
			// exactly one.
			if (i > 0) {
				promos.get(i - 1).setNext(promo);
			}
			promos.add(promo);
		}
		return promos;
	}

	/** The menu items of the language's region, each with its image fetched. */
	public ArrayList<DrawerListItem> getMenuImageByRegion(Context context) {
		mContext = context;
		JSONArray array = requestArray("getMenuImageByRegion&langId=" + mLanguageId, "menu");
		if (array == null) {
			return null;
		}
		ArrayList<DrawerListItem> menu = new ArrayList<DrawerListItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			DrawerListItem item = new DrawerListItem();
			item.setTitle(object.optString("title", null));
			item.setUrl(object.optString("url", null));
			item.setCpid(object.optString("cpid", null));
			item.setNid(object.optString("nid", null));
			item.setDid(object.optString("did", null));
			item.setChildren(object.optString("children", null));
			item.setRegion(object.optString("region", null));
			item.setImageUrl(object.optString("img", null));
			// Fetched synchronously, like the promotion images; a missing img gives a null image.
			item.setImage(fetchImage(item.getImageUrl()));
			menu.add(item);
		}
		return menu;
	}

	/** The filters, each with its two images fetched. */
	public ArrayList<FiltersListItem> getFilters(Context context) {
		mContext = context;
		// Only the country title is encoded; the ids go in as they are.
		JSONArray array = requestArray("getFilters&countryId=" + mCountryId + "&country=" + encode(mCountryTitle)
				+ "&langId=" + mLanguageId, "filters");
		if (array == null) {
			return null;
		}
		ArrayList<FiltersListItem> filters = new ArrayList<FiltersListItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			FiltersListItem filter = new FiltersListItem();
			filter.setId(object.optInt("id"));
			filter.setDesc(object.optString("desc", null));
			filter.setEnabled(object.optString("enabled", null));
			filter.setFilterCopy(object.optString("copy", null));
			filter.setImageUnselectedLoc(object.optString("img_unselected", null));
			filter.setImageSelectedLoc(object.optString("img_selected", null));
			// The filter does the downloading itself; this call only waits.
			fetchImages(filter);
			filters.add(filter);
		}
		return filters;
	}

	/**
	 * The copy for the given ids in the set language, from the copy server. With an iso the copy
	 * is asked for in that language instead.
	 */
	public HashMap<String, String> getCopyById(String[] ids, String iso, Context context) {
		mContext = context;
		StringBuilder list = new StringBuilder();
		for (String id : ids) {
			// Joins the ids with commas and no trailing comma: {"887", "904"} gives "887,904", and
			// an empty array gives an empty list.
			list.append(list.length() == 0 ? "" : ",").append(id);
		}
		try {
			String response = getCopyResponse("getCopy&ids=" + list + "&countryId=" + mCountryId + "&langId=" + mLanguageId
					+ (iso != null ? "&iso=" + encode(iso) : ""), true, false);
			// getJSONObject throws when the answer has no copy object, which ends in the catch and
			// a null result.
			JSONObject copy = new JSONObject(response).getJSONObject("copy");
			HashMap<String, String> deck = new HashMap<String, String>();
			Iterator<String> keys = copy.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns non-string values into their text, so every value in the deck is
				// a String.
				deck.put(key, copy.getString(key));
			}
			return deck;
		} catch (IOException | JSONException | NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Registers the device with the push CMS; true when the CMS took it. */
	public boolean registerPushNotification(String deviceId, int languageId, String deviceType) {
		try {
			String response = getPNResponse("register?deviceId=" + encode(deviceId) + "&languageId=" + languageId
					+ "&countryId=" + mCountryId + "&deviceType=" + encode(deviceType), false);
			// Anything but a success field that is true, including an unreadable answer, gives
			// false.
			return new JSONObject(response).optBoolean("success", false);
		} catch (IOException | JSONException | NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** What a push message's action id stands for at the CMS (a page to open), or null. */
	public String getAction(String actionId, String packageName) {
		try {
			// String.valueOf sends a null package name as the text "null" instead of throwing.
			String response = getPNResponse("action?id=" + encode(actionId) + "&package=" + encode(String.valueOf(packageName)), false);
			JSONObject object = new JSONObject(response);
			// isNull covers both a missing action and JSON null.
			return object.isNull("action") ? null : object.getString("action");
		} catch (IOException | JSONException | NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A station as the server describes it; a cluster has id 0, a count and its bounds. */
	public static Station parseStation(JSONObject object) throws JSONException {
		Station station = new Station();
		// Every station parsed here gets the status OK.
		station.setStatus("OK");
		// An id absent from the JSON gives 0, which is how clusters come through.
		station.setId(object.optInt("id"));
		station.setBrand(object.optString("brand", null));
		station.setDesc(object.optString("d", null));
		station.setAddress(object.optString("address", null));
		station.setCity(object.optString("city", null));
		station.setState(object.optString("state", null));
		station.setCountry(object.optString("country", null));
		station.setZip(object.optString("z", null));
		station.setPhone(object.optString("phone", null));
		station.setMobile(object.optString("mobile", null));
		// lat and lon are required: getDouble throws JSONException when either is missing, while
		// the other fields fall back to null.
		station.setLatitude(object.getDouble("lat"));
		station.setLongitude(object.getDouble("lon"));
		station.setFilters(parseFilters(object.optJSONArray("filters")));
		// A count marks a cluster; its four bound fields are then required, and a missing one
		// throws.
		if (object.has("count")) {
			station.setCount(object.getString("count"));
			station.setClusterBounds(object.getString("ne_lat"), object.getString("ne_lon"),
					object.getString("sw_lat"), object.getString("sw_lon"));
		}
		return station;
	}

	/**
	 * A null array gives an empty list; an element that isn't a number becomes 0.
	 */
	private static ArrayList<Integer> parseFilters(JSONArray array) {
		ArrayList<Integer> filters = new ArrayList<Integer>();
		for (int i = 0; array != null && i < array.length(); i++) {
			filters.add(array.optInt(i));
		}
		return filters;
	}

	/**
	 * addSnakeOil is passed straight to the inherited getResponse; a null response, a network
	 * error or unreadable JSON all give null, and the errors are logged.
	 */
	private JSONObject request(String urlTail, boolean addSnakeOil) {
		try {
			String response = getResponse(urlTail, addSnakeOil);
			return response == null ? null : new JSONObject(response);
		} catch (IOException | JSONException e) {
			Logg.e("request failed: " + e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Always sends the flag as true; a missing or non-array key gives null, the same as a failed
	 * request.
	 */
	private JSONArray requestArray(String urlTail, String key) {
		JSONObject object = request(urlTail, true);
		return object == null ? null : object.optJSONArray(key);
	}

	/** Fetches both images of the filter, which keeps them, and waits for them. */
	private void fetchImages(FiltersListItem filter) {
		// Both callbacks count down this latch, so a failure ends the wait as promptly as a
		// success.
		final CountDownLatch done = new CountDownLatch(1);
		filter.downloadImages(new ImageDownloader.Callback() {
			public void downloadSuccesful(byte[] image) {
				done.countDown();
			}

			public void downloadFailed(String error) {
				Logg.e("filter image failed: " + error);
				done.countDown();
			}
		});
		await(done);
	}

	/**
	 * The wait's timeout result is ignored; an interrupt ends the wait early, and the interrupt
	 * flag is set again so the caller's thread still shows it.
	 */
	private static void await(CountDownLatch done) {
		try {
			done.await(IMAGE_TIME_OUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Fetches an image and waits for it; null when there is none or it fails. */
	private Bitmap fetchImage(String url) {
		// A null or empty url returns at once without starting a thread.
		if (url == null || url.isEmpty()) {
			return null;
		}
		// The one-slot array lets the callback, which can only capture final locals, hand back the
		// bytes; a countDown that comes before await returns makes that write visible here.
		final byte[][] result = new byte[1][];
		final CountDownLatch done = new CountDownLatch(1);
		new ImageDownloader(url, new ImageDownloader.Callback() {
			public void downloadSuccesful(byte[] image) {
				result[0] = image;
				done.countDown();
			}

			public void downloadFailed(String error) {
				Logg.e("image failed: " + error);
				done.countDown();
			}
		}).downloadImage();
		await(done);
		// Missing bytes, from a failure or a timeout, give null; BitmapFactory also returns null
		// for bytes it can't decode.
		return result[0] == null ? null : BitmapFactory.decodeByteArray(result[0], 0, result[0].length);
	}
}
