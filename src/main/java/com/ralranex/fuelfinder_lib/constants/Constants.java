package com.ralranex.fuelfinder_lib.constants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's servers, one host per country, and the shared constants. A country may be named by
 * its title in any case, by its ISO code or by an older name ("great britain", "united states",
 * "us"); an unknown or empty name gives the default country's host.
 */
public class Constants {

	/** Appended to every request, after the method and its parameters. */
	public static final String VERSION = "&version=4.0";

	public static final int PROMO_SEEN = 1;
	public static final int PROMO_NOT_SEEN = 0;
	public static final int PROMO_DOESNT_COUNT = -1;

	private static final String DEFAULT_ISO = "GB";
	private static final String HOST_SUFFIX = ".fuelfinder.example";
	private static final String API_PATH = "/api/?method=";

	private static final Map<String, String> ISO_BY_NAME = new HashMap<String, String>();

	static {
		String[][] names = {
				{"CA", "canada"}, {"BE", "belgium"}, {"CO", "colombia"}, {"CY", "cyprus"},
				{"DE", "germany"}, {"FR", "france"}, {"GR", "greece"}, {"IE", "ireland"},
				{"IT", "italy"}, {"GU", "guam"}, {"LU", "luxembourg"}, {"MY", "malaysia"},
				{"NL", "the netherlands", "netherlands"}, {"NO", "norway"}, {"NZ", "new zealand"},
				{"PH", "philippines"}, {"GB", "united kingdom", "great britain", "uk"},
				{"US", "united states", "united states of america", "usa"}, {"HK", "hong kong"},
				{"SG", "singapore"}};
		for (String[] country : names) {
			ISO_BY_NAME.put(country[0].toLowerCase(Locale.US), country[0]);
			for (int i = 1; i < country.length; i++) {
				ISO_BY_NAME.put(country[i], country[0]);
			}
		}
	}

	private static String sSnakeOil;

	public enum Units {
		IMPERIAL, METRIC
	}

	public enum OnOff {
		ON, OFF
	}

	/** The ISO code of the named country, or the default country's. */
	public static String getIso(String country) {
		String iso = country == null ? null : ISO_BY_NAME.get(country.trim().toLowerCase(Locale.US));
		return iso != null ? iso : DEFAULT_ISO;
	}

	/** The host of the country's server. */
	public static String getServer(String country) {
		return getIso(country).toLowerCase(Locale.US) + HOST_SUFFIX;
	}

	/** The root of the country's web pages; the paths appended to it start with a slash. */
	public static String getBaseUrl(String country) {
		return "http://" + getServer(country);
	}

	/** The country's API, to which a method name and its parameters are appended. */
	public static String getUrl(String country) {
		return "https://" + getServer(country) + API_PATH;
	}

	public static String getSnakeOil() {
		return sSnakeOil;
	}

	public static void setSnakeOil(String snakeOil) {
		sSnakeOil = snakeOil;
	}
}
