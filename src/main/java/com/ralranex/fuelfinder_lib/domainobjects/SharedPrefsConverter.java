/*
 * Migrates settings from the private "gffus" preferences file into the app's settings object and
 * into JSON-encoded country and language entries. convert drives the whole run: it reads the old
 * keys, copies them into mAppSettings and writes it, then calls the two fill methods. Those
 * methods read the same title and id keys again, map the numeric ids to ISO codes through fixed
 * tables, and store the results under "country" and "language". Only after that are the four old
 * keys removed and three values read at the start written back, with the full file logged at each
 * stage.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.fragments.BaseFragment;

import java.util.Map;

/**
 * Takes the mAppSettings field used in convert from BaseFragment; all work here goes through the
 * Context passed to the constructor.
 */
public class SharedPrefsConverter extends BaseFragment {
	/**
	 * Source of every getSharedPreferences call, so it must be non-null before any method runs.
	 */
	Context context;
	/**
	 * Created on first use by the matching fill method and then overwritten field by field on
	 * later calls, as is mLanguage.
	 */
	private Country mCountry;
	private Language mLanguage;

	public SharedPrefsConverter(Context context) {
		this.context = context;
	}
	
	public void convert()
	{
		final SharedPreferences settings = context.getSharedPreferences("gffus", Context.MODE_PRIVATE);

		// The application context is passed rather than the caller's, and the result lands in the
		// inherited mAppSettings that the setters below fill.
		mAppSettings = AppSettings.newInstance(context.getApplicationContext());
		printSharedPrefsToLogCat("initial");

		// These three are captured before anything is written, so the final put calls can restore
		// them to their pre-conversion values whatever the writes in between do to those keys.
		Boolean eulaAccepted = settings.getBoolean("eulaAccepted", false);
		Boolean tosAccepted = settings.getBoolean("tosAccepted", false);
		String snakeOil = settings.getString("snake_oil", null);
		
		mAppSettings.setLanguageTitle(settings.getString("languageTitle", null));
		mAppSettings.setCountryTitle(settings.getString("countryTitle", null));
		// Any stored value other than "metric", in any case, becomes IMPERIAL, as does none.
		mAppSettings.setUnits(settings.getString("units", "").compareToIgnoreCase("METRIC")==0?Constants.Units.METRIC:Constants.Units.IMPERIAL);
		// Both notification flags default to true when the key was never stored, so a missing key
		// yields ON.
		mAppSettings.setPushEnabled(settings.getBoolean("push_enabled", true)?Constants.OnOff.ON:Constants.OnOff.OFF);
		mAppSettings.setSoundEnabled(settings.getBoolean("sound_enabled", true)?Constants.OnOff.ON:Constants.OnOff.OFF);
		mAppSettings.setOnboarded(settings.getBoolean("onboarded", false));
		mAppSettings.setTermsOfService(settings.getBoolean("termsOfService", false));
		// The ids are stored as strings; Integer.parseInt throws NumberFormatException when either
		// key is missing or not a decimal number, which ends convert before anything below runs.
		mAppSettings.setCountryId(Integer.parseInt(settings.getString("countryId", null)));
		mAppSettings.setLanguageId(Integer.parseInt(settings.getString("languageId", null)));

		mAppSettings.writeDataToSharedPreferences();
		// Both fill methods re-read countryTitle, countryId, languageTitle and languageId from the
		// file, so they must run before the removal below.
		fillMissingCountryObject();
		fillMissingLanguageObject();
		
		// commit() writes synchronously, so the next log dump already shows the four keys gone.
		settings.edit()
				.remove("languageTitle")
				.remove("languageId")
				.remove("countryTitle")
				.remove("countryId")
				.commit();
		printSharedPrefsToLogCat("after clearing the SharedPrefs");

		// A null snakeOil given to putString acts like remove, so a value absent at the start
		// stays absent.
		settings.edit().putString("snake_oil", snakeOil).putBoolean("tosAccepted", tosAccepted).putBoolean("eulaAccepted", eulaAccepted).commit();
		printSharedPrefsToLogCat("final output");
	}

	/**
	 * Logs one line per stored key and value, each tagged with location so the successive dumps in
	 * convert can be told apart; an empty file logs only the header line.
	 */
	public void printSharedPrefsToLogCat(String location) {
		SharedPreferences settings = context.getSharedPreferences("gffus", Context.MODE_PRIVATE);

		Logg.e("System.out.println line space ----" + location);

		Map<String, ?> test = settings.getAll();

		for (Map.Entry<String, ?> entry : test.entrySet()) {
			Logg.e("System.out.println " + location + " sharPref: " + entry.getKey() + ": " + entry.getValue().toString());
		}

	}
	
	/**
	 * Builds the Country from the stored countryTitle and countryId and saves it as JSON under
	 * "country". The id picks the ISO code and the linked language id; a stored "913" gives "GB"
	 * and 867, which fillMissingLanguageObject maps to en_GB.
	 */
	public void fillMissingCountryObject ()
	{
		SharedPreferences settings = context.getSharedPreferences("gffus", Context.MODE_PRIVATE);
		
		if (mCountry == null)
			mCountry = new Country();
		
		mCountry.setTitle(settings.getString("countryTitle", null));
		// The URL comes from the title, not from the id.
		mCountry.setUrl(Constants.getBaseUrl(settings.getString("countryTitle", null)));
		
		Integer iCountry = Integer.parseInt(settings.getString("countryId", null));
		mCountry.setId(iCountry);
		
		switch (iCountry) {
		case 897: // Canada
			mCountry.setIso("CA");
			mCountry.setLangId(869);
			break;
		case 898: // Belgium
			mCountry.setIso("BE");
			mCountry.setLangId(886);
			break;
		case 899: // Colombia
			mCountry.setIso("CO");
			mCountry.setLangId(875);
			break;
		case 900: // Cyprus
			mCountry.setIso("CY");
			mCountry.setLangId(872);
			break;
		case 901: // Germany
			mCountry.setIso("DE");
			mCountry.setLangId(882);
			break;
		case 902: // France
			mCountry.setIso("FR");
			mCountry.setLangId(877);
			break;
		case 904: // Ireland
			mCountry.setIso("IE");
			mCountry.setLangId(868);
			break;
		case 905: // Italy
			mCountry.setIso("IT");
			mCountry.setLangId(888);
			break;
		case 907: // Luxembourg
			mCountry.setIso("LU");
			mCountry.setLangId(880);
			break;
		case 909: // The Netherlands
			mCountry.setIso("NL");
			mCountry.setLangId(885);
			break;
		case 910: // Norway
			mCountry.setIso("NO");
			mCountry.setLangId(890);
			break;
		case 911: // New Zealand
			mCountry.setIso("NZ");
			mCountry.setLangId(891);
			break;
		case 913: // United Kingdom
			mCountry.setIso("GB");
			mCountry.setLangId(867);
			break;
		case 914: // United States
			mCountry.setIso("US");
			mCountry.setLangId(866);
			break;
		case 915: // Hong Kong
			mCountry.setIso("HK");
			mCountry.setLangId(892);
			break;
		case 916: // Singapore
			mCountry.setIso("SG");
			mCountry.setLangId(893);
			break;
		// Any id not listed, such as 903, falls back to the United States values.
		default: // United States
			mCountry.setIso("US");
			mCountry.setLangId(866);
		}
		settings.edit().putString("country", mCountry.writeToJSON()).commit();
	}
	
	/**
	 * Does for the language what fillMissingCountryObject does for the country: the stored
	 * languageId picks ISO code, English name and default flag, and the result is saved as JSON
	 * under "language". For example "882" gives de_DE, German, default true.
	 */
	public void fillMissingLanguageObject ()
	{
		SharedPreferences settings = context.getSharedPreferences("gffus", Context.MODE_PRIVATE);
		
		if (mLanguage == null)
			mLanguage = new Language();
		
		mLanguage.setName(settings.getString("languageTitle", null));
		
		Integer iLanguage = Integer.parseInt(settings.getString("languageId", null));
		mLanguage.setId(iLanguage);
		
		// Base-language cases such as 865, 871 or 873 do not call setIsDefaultLanguage, so the
		// flag keeps whatever the reused Language object already held.
		switch (iLanguage) {
		case 865: // English
			mLanguage.setIso("en");
			mLanguage.setEnName("English");
			break;
		case 866: // English (US)
			mLanguage.setIso("en_US");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 867: // English (UK)
			mLanguage.setIso("en_GB");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 868: // English (Ireland)
			mLanguage.setIso("en_IE");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 869: // English (Canada)
			mLanguage.setIso("en_CA");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 870: // English (Cyprus)
			mLanguage.setIso("en_CY");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(false);
			break;
		case 871: // Greek
			mLanguage.setIso("el");
			mLanguage.setEnName("Greek");
			break;
		case 872: // Greek (Cyprus)
			mLanguage.setIso("el_CY");
			mLanguage.setEnName("Greek");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 873: // Spanish
			mLanguage.setIso("es");
			mLanguage.setEnName("Spanish");
			break;
		case 874: // Spanish (US)
			mLanguage.setIso("es_US");
			mLanguage.setEnName("Spanish");
			mLanguage.setIsDefaultLanguage(false);
			break;
		case 875: // Spanish (Colombia)
			mLanguage.setIso("es_CO");
			mLanguage.setEnName("Spanish");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 876: // French
			mLanguage.setIso("fr");
			mLanguage.setEnName("French");
			break;
		case 877: // French (France)
			mLanguage.setIso("fr_FR");
			mLanguage.setEnName("French");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 878: // French (Canada)
			mLanguage.setIso("fr_CA");
			mLanguage.setEnName("French");
			mLanguage.setIsDefaultLanguage(false);
			break;
		case 879: // French (Belgium)
			mLanguage.setIso("fr_BE");
			mLanguage.setEnName("French");
			mLanguage.setIsDefaultLanguage(false);
			break;
		case 880: // French (Luxembourg)
			mLanguage.setIso("fr_LU");
			mLanguage.setEnName("French");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 881: // German
			mLanguage.setIso("de");
			mLanguage.setEnName("German");
			break;
		case 882: // German (Germany)
			mLanguage.setIso("de_DE");
			mLanguage.setEnName("German");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 884: // Dutch
			mLanguage.setIso("nl");
			mLanguage.setEnName("Dutch");
			break;
		case 885: // Dutch (The Netherlands)
			mLanguage.setIso("nl_NL");
			mLanguage.setEnName("Dutch");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 886: // Dutch (Belgium)
			mLanguage.setIso("nl_BE");
			mLanguage.setEnName("Flemish");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 887: // Italian
			mLanguage.setIso("it");
			mLanguage.setEnName("Italian");
			break;
		case 888: // Italian (Italy)
			mLanguage.setIso("it_IT");
			mLanguage.setEnName("Italian");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 889: // Norwegian
			mLanguage.setIso("no");
			mLanguage.setEnName("Norweigan");
			break;
		case 890: // Norwegian (Norway)
			mLanguage.setIso("no_NO");
			mLanguage.setEnName("Norweigan");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 891: // English (New Zealand)
			mLanguage.setIso("en_NZ");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 892: // English (Hong Kong)
			mLanguage.setIso("en_HK");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 893: // English (Singapore)
			mLanguage.setIso("en_SG");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
			break;
		case 894: // Chinese (Hong Kong)
			mLanguage.setIso("zh_HK");
			mLanguage.setEnName("Chinese");
			mLanguage.setIsDefaultLanguage(false);
			break;
		case 895: // Chinese
			mLanguage.setIso("zh");
			mLanguage.setEnName("Chinese");
			break;
		// Unlisted ids, such as 883, fall back to plain English marked as default.
		default: // English
			mLanguage.setIso("en");
			mLanguage.setEnName("English");
			mLanguage.setIsDefaultLanguage(true);
		}
		settings.edit().putString("language", mLanguage.writeToJSON()).commit();
	}

}
