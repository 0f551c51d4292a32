/*
 * Builds GET URLs from a base (the settable server URL, a copy-server URL, or one of two fixed
 * endpoints), a path tail, Constants.VERSION and an optional key parameter. It fetches them with
 * HttpURLConnection and returns the body as newline-joined text. All state is static and shared by
 * every caller: the setters must run before the methods that build URLs, and queryOverlimit swaps
 * mServerUrl for one call and then puts it back. Each fetch method also holds a CacheDataSource
 * lookup and store keyed by the escaped URL, gated by a local flag and mContext.
 */
package com.ralranex.fuelfinder_lib.network;

import android.content.Context;
import android.util.Log;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.SystemTimer;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.domainobjects.CachedUrl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;

import util.CacheDataSource;
import util.TimeStamp;

public class NetworkHelper {

	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds, so a request can
	 * wait about 5 s to connect and up to another 5 s each time a read stalls.
	 */
	private static int TIME_OUT = 5000;
	/**
	 * Base for getCopyResponse, set through setmCopyServerUrl; string concatenation turns a null
	 * base into the text "null" at the front of the URL.
	 */
	protected static String mCopyServerUrl;
	/**
	 * Base for getResponse and queryOverlimit; because it is static, a change made by one caller
	 * is seen by every later request.
	 */
	private static String mServerUrl;
	protected static String mCountryId = "";
	protected static String mCountryTitle = "";
	protected static String mLanguageId = "";
	protected static SystemTimer mTimer;
	/**
	 * Three-element offset passed to TimeStamp, both to judge whether a cached entry is still
	 * valid and to compute a new entry's expiry date.
	 */
	protected static int[] mDateDifference = {0, 0, 0};
	private static CacheDataSource mDataSource;
	protected static Context mContext;

	public static void setServerUrl(String url) {
		Logg.e("current server url set to: " + url);
		mServerUrl = url;
	}

	protected static void setDateDifference(int[] dateDifference) {
		mDateDifference = dateDifference;
	}
	
	protected static void setmCopyServerUrl(String copyUrl) {
		mCopyServerUrl = copyUrl;
	}

	/**
	 * queryOverlimit reads this to save the current base before switching it and to restore it
	 * afterwards.
	 */
	protected static String getServerUrl() {
		return mServerUrl;
	}

	public static void setCountryId(String country) {
		mCountryId = country;
	}

	protected static String getCountryId() {
		return mCountryId;
	}

	public static void setLanguageId(String language) {
		mLanguageId = language;
	}

	protected static String getLanguageId() {
		return mLanguageId;
	}

	public static void setCountryTitle(String countryTitle) {
		mCountryTitle = countryTitle;
	}

	/**
	 * Delegates with shouldCache false.
	 */
	protected static String getResponse(String urlTail, boolean addSnakeOil)
			throws IOException {

		return getResponse(urlTail, addSnakeOil, false);
	}
	
	protected static String getPNResponse(String urlTail, boolean addSnakeOil)
			throws IOException {

		return getPNResponse(urlTail, addSnakeOil, false);
	}

	/**
	 * Makes a get call to the servers.
	 * 
	 * @param urlTail
	 *            - the server URL appendage
	 * @param shouldCache
	 *            - not used; caching is disabled.
	 * @return the response body, or null if reading it failed
	 */
	protected static String getResponse(String urlTail, boolean addSnakeOil,
			boolean shouldCache) throws IOException {
		boolean cacheEnabled = false;
		String response = "";

		Log.v("debug", "this is in the get response 1");

		// Plain concatenation with no separator added: base "B", tail "T", VERSION "V" and key "K"
		// give "BTV&key=K", so the tail must carry its own path and query punctuation.
		String strUrl = mServerUrl
				+ urlTail
				+ (Constants.VERSION != null ? Constants.VERSION : "")
				+ (addSnakeOil ? "&key=" + Constants.getSnakeOil() : "");
		// the API key is masked in logs
		String logUrl = addSnakeOil ? strUrl.substring(0, strUrl.lastIndexOf("&key=")) + "&key=***" : strUrl;
		// The masked URL keeps everything before the last "&key=", which is the one appended
		// above. A tail that has its own "&key=" earlier in the URL is therefore logged in full.
		Log.d("regPN", "URL is: " + logUrl);
		Logg.e("current url: " + logUrl);
		// The escaped form only serves as the cache key; the request itself opens the unescaped
		// strUrl.
		String escapedUrl = escapeSpecialCharacters(strUrl);

		CachedUrl cache = null;

		if (cacheEnabled && mContext != null) {
			mDataSource = new CacheDataSource(mContext);
			try {
				mDataSource.open();
				cache = mDataSource.getEntry(escapedUrl);
				Logg.e("CACHE getEntry got: " + cache);
				mDataSource.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Log.v("debug", "this is in the get response 2");
		// When no entry was read, cache stays null and the request goes to the network.
		if (cache != null && TimeStamp.isCacheDateValid(cache, mDateDifference)) {

			response = cache.getResponse();
		} else {
			Log.v("debug", "this is in the get response 3");
			// A malformed URL raises MalformedURLException, which is an IOException, here outside
			// the try, so it reaches the caller instead of producing a null result.
			URL url = new URL(strUrl);
			SystemTimer tim = new SystemTimer();

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(true);
			urlConnection.setConnectTimeout(TIME_OUT);
			urlConnection.setReadTimeout(TIME_OUT);
			tim.startTimer();
			// connect sits outside the try, so an unreachable host or a connect timeout throws
			// IOException to the caller.
			urlConnection.connect();

			try {
				// HttpURLConnection's getInputStream throws for HTTP error statuses such as 404 or
				// 500, so those responses land in the catch below and return null, not an error
				// body.
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// convertStreamToString returns null on its own read or close errors, so null can
				// come back from here without any exception.
				response = convertStreamToString(in);

				if (response != null && cacheEnabled && mDataSource != null) {
					mDataSource = new CacheDataSource(mContext);
					try {
						mDataSource.open();
						String createdDate = TimeStamp.getFormattedDate();

						mDataSource.createUrl(
								escapedUrl,
								createdDate,
								response,
								TimeStamp.getExpiresDate(createdDate,
										mDateDifference));
						mDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} 
				Log.e("TAG", "ServerURL--BODY: " + response);
				// Returning from inside the try still runs the finally, so the connection is
				// disconnected on success as well as on failure.
				return response;
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
			} finally {
				urlConnection.disconnect();
			}
		}
		// Reached only on the cached path or after an IOException, giving either the cached body
		// or null.
		return response;
	}
	
	/**
	 * Same flow as getResponse but against a fixed push-service base, so setServerUrl does not
	 * affect it.
	 */
	protected static String getPNResponse(String urlTail, boolean addSnakeOil,
			boolean shouldCache) throws IOException {
		boolean cacheEnabled = false;
		String response = "";

		Log.v("debug", "this is in the get response 1");
		// The base already ends in "/", so urlTail begins directly with the endpoint name.
		String PNURLString = "https://cms.pushhost.example/api/v1/";

		String strUrl = PNURLString
				+ urlTail
				+ (Constants.VERSION != null ? Constants.VERSION : "")
				+ (addSnakeOil ? "&key=" + Constants.getSnakeOil() : "");
		// the API key is masked in logs
		String logUrl = addSnakeOil ? strUrl.substring(0, strUrl.lastIndexOf("&key=")) + "&key=***" : strUrl;
		Log.d("regPN", "URL is: " + logUrl);
		Logg.e("current url: " + logUrl);
		String escapedUrl = escapeSpecialCharacters(strUrl);

		CachedUrl cache = null;

		if (cacheEnabled && mContext != null) {
			mDataSource = new CacheDataSource(mContext);
			try {
				mDataSource.open();
				cache = mDataSource.getEntry(escapedUrl);
				Logg.e("CACHE getEntry got: " + cache);
				mDataSource.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Log.v("debug", "this is in the get response 2");
		if (cache != null && TimeStamp.isCacheDateValid(cache, mDateDifference)) {

			response = cache.getResponse();
		} else {
			Log.v("debug", "this is in the get response 3");
			URL url = new URL(strUrl);
			SystemTimer tim = new SystemTimer();

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(true);
			urlConnection.setConnectTimeout(TIME_OUT);
			urlConnection.setReadTimeout(TIME_OUT);
			tim.startTimer();
			urlConnection.connect();

			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = convertStreamToString(in);

				if (response != null && cacheEnabled && mDataSource != null) {
					mDataSource = new CacheDataSource(mContext);
					try {
						mDataSource.open();
						String createdDate = TimeStamp.getFormattedDate();

						mDataSource.createUrl(
								escapedUrl,
								createdDate,
								response,
								TimeStamp.getExpiresDate(createdDate,
										mDateDifference));
						mDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} 
				Log.e("TAG", "ServerURL--BODY: " + response);
				return response;
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
			} finally {
				urlConnection.disconnect();
			}
		}
		return response;
	}
	
	
	/**
	 * Same flow as getResponse with mCopyServerUrl as the base, letting a second server be queried
	 * without touching mServerUrl.
	 */
	protected static String getCopyResponse(String urlTail, boolean addSnakeOil,
			boolean shouldCache) throws IOException {
		boolean cacheEnabled = false;
		String response = "";

		Log.v("debug", "this is in the get response 1");

		String strUrl = mCopyServerUrl
				+ urlTail
				+ (Constants.VERSION != null ? Constants.VERSION : "")
				+ (addSnakeOil ? "&key=" + Constants.getSnakeOil() : "");
		// the API key is masked in logs
		String logUrl = addSnakeOil ? strUrl.substring(0, strUrl.lastIndexOf("&key=")) + "&key=***" : strUrl;
		Log.d("regPN", "In copy URL is: " + logUrl);
		Logg.e("current url: " + logUrl);
		String escapedUrl = escapeSpecialCharacters(strUrl);

		CachedUrl cache = null;

		if (cacheEnabled && mContext != null) {
			mDataSource = new CacheDataSource(mContext);
			try {
				mDataSource.open();
				cache = mDataSource.getEntry(escapedUrl);
				Logg.e("CACHE getEntry got: " + cache);
				mDataSource.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Log.v("debug", "this is in the get response 2");
		if (cache != null && TimeStamp.isCacheDateValid(cache, mDateDifference)) {

			response = cache.getResponse();
		} else {
			Log.v("debug", "this is in the get response 3");
			URL url = new URL(strUrl);
			SystemTimer tim = new SystemTimer();

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(true);
			urlConnection.setConnectTimeout(TIME_OUT);
			urlConnection.setReadTimeout(TIME_OUT);
			tim.startTimer();
			urlConnection.connect();

			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = convertStreamToString(in);

				if (response != null && cacheEnabled && mDataSource != null) {
					mDataSource = new CacheDataSource(mContext);
					try {
						mDataSource.open();
						String createdDate = TimeStamp.getFormattedDate();

						mDataSource.createUrl(
								escapedUrl,
								createdDate,
								response,
								TimeStamp.getExpiresDate(createdDate,
										mDateDifference));
						mDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} 
				Log.e("TAG", "ServerURL--BODY: " + response);
				return response;
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
			} finally {
				urlConnection.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * Same flow against a fixed geocoding JSON endpoint whose base ends in "?", so urlTail is the
	 * query string; VERSION and the key follow it.
	 */
	protected static String getGeoResponse(String urlTail, boolean addSnakeOil,
			boolean shouldCache) throws IOException {
		boolean cacheEnabled = false;
		String response = "";

		Log.v("debug", "this is in the get response 1");

		String baseUrlString = "https://maps.googleapis.com/maps/api/geocode/json?";

		String strUrl = baseUrlString
				+ urlTail
				+ (Constants.VERSION != null ? Constants.VERSION : "")
				+ (addSnakeOil ? "&key=" + Constants.getSnakeOil() : "");
		// the API key is masked in logs
		String logUrl = addSnakeOil ? strUrl.substring(0, strUrl.lastIndexOf("&key=")) + "&key=***" : strUrl;
		Log.d("regPN", "URL is: " + logUrl);
		Logg.e("current url: " + logUrl);
		String escapedUrl = escapeSpecialCharacters(strUrl);

		CachedUrl cache = null;

		if (cacheEnabled && mContext != null) {
			mDataSource = new CacheDataSource(mContext);
			try {
				mDataSource.open();
				cache = mDataSource.getEntry(escapedUrl);
				Logg.e("CACHE getEntry got: " + cache);
				mDataSource.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Log.v("debug", "this is in the get response 2");
		if (cache != null && TimeStamp.isCacheDateValid(cache, mDateDifference)) {

			response = cache.getResponse();
		} else {
			Log.v("debug", "this is in the get response 3");
			URL url = new URL(strUrl);
			SystemTimer tim = new SystemTimer();

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(true);
			urlConnection.setConnectTimeout(TIME_OUT);
			urlConnection.setReadTimeout(TIME_OUT);
			tim.startTimer();
			urlConnection.connect();

			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = convertStreamToString(in);

				if (response != null && cacheEnabled && mDataSource != null) {
					mDataSource = new CacheDataSource(mContext);
					try {
						mDataSource.open();
						String createdDate = TimeStamp.getFormattedDate();

						mDataSource.createUrl(
								escapedUrl,
								createdDate,
								response,
								TimeStamp.getExpiresDate(createdDate,
										mDateDifference));
						mDataSource.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} 
				Log.e("TAG", "ServerURL--BODY: " + response);
				return response;
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
			} finally {
				urlConnection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Escapes Special Characters In The Query.
	 */
	public static String escapeSpecialCharacters(String str) {
		// The lookahead matches the empty position before each of ] [ + & | ! ( ) { } ^ " ~ * ? :
		// \ - and inserts one backslash there, so "a&b=c-d" becomes "a\&b=c\-d"; characters
		// outside the class, such as "=" and "/", are left alone.
		str = str.replaceAll("(?=[]\\[+&|!(){}^\"~*?:\\\\-])", "\\\\");
		return str;
	}

	protected static String getShaKey(String initialKey) {
		return initialKey;
	}

	/**
	 * Converts an Input Stream Into a String
	 * 
	 * @return the content, or null if reading or closing the stream failed
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = null;
		String answer = null;
		
		// No charset is given, so the platform default is used, which is UTF-8 on Android.
		reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine strips "\n", "\r" or "\r\n", and each line gets "\n" back, so "a\r\nb"
			// becomes "a\nb\n" and an empty stream gives "".
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
			// On a read error the partial text is dropped and null is returned, and the finally
			// still closes the stream.
			return answer;
		} finally {
			try {
				is.close();
			} catch (Exception squish) {
				// A failed close also returns null, even after a complete read, because a return
				// in finally replaces the normal result.
				return answer;
			}
		}
		
		answer = sb.toString();
		
		return answer;
	}
	
	protected static String encode(String str) {
		try {
			// Form encoding: "a b&c" becomes "a+b%26c". If the encoding is rejected, the input
			// string is returned unchanged.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			System.err.println(uee);
		}
		return str;
	}

	public static Context getContext() {
		return mContext;
	}
	

	/**
	 * Sends the geocode request to the base that Constants.getUrl gives for "united states", then
	 * restores the previous mServerUrl after success or IOException, returning null on
	 * IOException. Requests made meanwhile on other threads also see the switched base.
	 */
	protected static String queryOverlimit(String query){
		String responseString = null;
		String serverUrl = getServerUrl();
		setServerUrl(Constants.getUrl("united states"));
		try {
			// query is appended directly after "getGeocodeRequest" with no separator.
			responseString = getResponse("getGeocodeRequest" + query, true,
					true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setServerUrl(serverUrl);
		
		return responseString;		
	}


}
