/*
 * Holds the app's process-wide settings in one lazily created instance: the chosen country and
 * language, units, push and sound switches, onboarding and terms flags, server URL, version
 * strings and unread count. Per-country language lists and the country list arrive later through
 * putValidLanguageList and setCountryList. Those two methods also fire any callback that the
 * WithCallback methods parked earlier. The current country id is the key that links the chosen
 * country to its language list. Settings are saved to and restored from one private
 * SharedPreferences file, which needs the Context given on first creation.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Constants.OnOff;
import com.ralranex.fuelfinder_lib.constants.Constants.Units;
import com.ralranex.fuelfinder_lib.interfaces.GetCountryCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetDefaultLanguageCallback;
import com.ralranex.fuelfinder_lib.interfaces.GetLanguageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton class to store app settings.
 * 
 */
public class AppSettings {

	/**
	 * The one shared instance. The constructor is private and only newInstance creates it, so
	 * inside instance methods mSingleton.x and x name the same field.
	 */
	private static AppSettings mSingleton;

	private Language mLanguage;

	private Units mUnits;

	private OnOff mPushEnabled;

	private OnOff mSoundEnabled;

	private String mServer;

	private Country mCountry;

	private String mVersionName;

	private String mVersionIso;
	
	private ArrayList<Language> mAllLanguages;

	/**
	 * Maps a country id to its languages. A key holding a null value marks a load that failed,
	 * which differs from an absent key meaning not loaded yet.
	 */
	private HashMap<Integer, ArrayList<Language>> mValidLanguageList = new HashMap<Integer, ArrayList<Language>>();

	private ArrayList<Country> mCountryList = new ArrayList<Country>();

	private boolean mIsOnboarded = false;

	private boolean mTermsOfService = false;

	private Integer unreadMessages = 0;

	/**
	 * Set only by the very first newInstance(Context) call; every shared-preference method needs
	 * it non-null.
	 */
	private Context mContext;

	/**
	 * Each callback field holds at most one waiting request and is cleared once the matching data
	 * arrives.
	 */
	private GetLanguageCallback mGetLanguageCallback;

	private GetCountryCallback mGetCountryCallback;

	private GetDefaultLanguageCallback mGetDefaultLanguageCallback;

	private AppSettings() {
	}

	/**
	 * The context is stored only when this call creates the instance. A later call with another
	 * context keeps the first one, and if newInstance() ran first, no context is ever stored.
	 */
	public static AppSettings newInstance(Context context) {
		if (mSingleton == null) {
			mSingleton = new AppSettings();
			mSingleton.mContext = context;
		}

		return mSingleton;
	}

	public static AppSettings newInstance() {
		if (mSingleton == null) {
			mSingleton = new AppSettings();
		}

		return mSingleton;
	}

	public void setServerUrl(String serverUrl) {
		Logg.e("countryId in singleton: " + serverUrl);
		mSingleton.mServer = serverUrl;

	}

	public String getServerUrl() {
		return mServer;

	}

	/**
	 * Creates an empty Country when none exists, so the id can be set before the full country
	 * record is loaded.
	 */
	public void setCountryId(int countrId) {
		Logg.e("countryId in singleton: " + countrId);
		if (mCountry == null) {
			mCountry = new Country();
		}
		mSingleton.mCountry.setId(countrId);

	}

	public int getCountryId() {

		// Returns 0 when no country is set, and that 0 is then also the key used to look up the
		// language list.
		return (mSingleton.mCountry != null) ? mSingleton.mCountry.getId() : 0;

	}

	public int getLanguageId() {
		return (mSingleton.mLanguage != null) ? mSingleton.mLanguage.getId() : 0;
	}

	public void setNumOfUnreadMessages(Integer numberUnread) {
		mSingleton.unreadMessages = numberUnread;
	}

	public int getNumOfUnreadMessages() {
		return mSingleton.unreadMessages;
	}

	public String getVersionName() {
		return mSingleton.mVersionName;
	}

	public void setVersionName(String versionName) {
		mSingleton.mVersionName = versionName;
	}

	public String getVersionIso() {
		return mSingleton.mVersionIso;
	}

	public void setVersionIso(String versionIso) {
		mSingleton.mVersionIso = versionIso;
	}

	/**
	 * Unlike getLanguageId there is no null check here, so a language must be set first.
	 */
	public int getLanguageLocale() {
		return mSingleton.mLanguage.getId();
	}

	public String getLanguageTitle() {
		return mSingleton.mLanguage.getTitle();
	}

	public Units getUnits() {
		return mSingleton.mUnits;
	}

	public void setUnits(Units units) {
		mSingleton.mUnits = units;
	}

	public boolean isPushEnabled() {
		return mSingleton.mPushEnabled == Constants.OnOff.ON;
	}

	public void setPushEnabled(OnOff enabled) {
		mSingleton.mPushEnabled = enabled;
	}

	public boolean isSoundEnabled() {
		return mSingleton.mSoundEnabled == Constants.OnOff.ON;
	}

	public void setSoundEnabled(OnOff enabled) {
		mSingleton.mSoundEnabled = enabled;
	}

	public void setOnboarded(boolean onboarded) {
		mSingleton.mIsOnboarded = onboarded;
	}

	public boolean isOnboarded() {
		return mSingleton.mIsOnboarded;
	}

	public void setTermsOfService(boolean termsOfService) {
		mSingleton.mTermsOfService = termsOfService;
	}

	public Country getCountry() {
		return mCountry;
	}

	public void setCountry(Country country) {
		this.mCountry = country;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	public void setLanguage(Language lang) {
		this.mLanguage = lang;
	}

	/**
	 * Returns the first entry flagged as default in the current country's list. Returns null when
	 * that list is absent, failed, or has no flagged entry.
	 */
	public Language getDefaultLanguage() {
		if (getCurrentValidLanguageList() != null) {
			for (Iterator<Language> iterator = getCurrentValidLanguageList().iterator(); iterator.hasNext();) {
				Language language = iterator.next();
				if (language.isDefaultLanguage()) {
					return language;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by id only. Example: current country 3 maps to languages with ids 1 and 2; a chosen
	 * language with id 2 gives true, id 5 gives false. A language must be set whenever the list
	 * exists.
	 */
	public boolean isValidLanguage() {
		Log.d("Blamo", "the language in the is valid is " + getCurrentValidLanguageList());
		if (getCurrentValidLanguageList() != null) {
			Log.d("Blamo", "Get current lang list is valid");
			for (Iterator<Language> iterator = getCurrentValidLanguageList().iterator(); iterator.hasNext();) {
				Language language = iterator.next();
				if (getLanguage().getId() == language.getId()) {
					Log.e("tag", "refreshings but they are equal : " + getLanguage().getId() + ",  " + language.getId());
					return true;
				}
			}
			return false;
		}
		return false;

	}

	public boolean getTermsOfService() {
		return mSingleton.mTermsOfService;
	}

	public HashMap<Integer, ArrayList<Language>> getValidLanguageList() {
		return mValidLanguageList;
	}

	public ArrayList<Language> getCurrentValidLanguageList() {
		Log.d("Blamo", "the country in the is valid is " + mValidLanguageList + (mLanguage != null ? getLanguageTitle() : null));
		// Returns null both when the country has no entry yet and when its entry is a failed null
		// load. Callers that must tell these apart use containsKey, as
		// getCurrentValidLanguageListWithCallback does.
		if (mValidLanguageList.containsKey(getCountryId())) {
			return mValidLanguageList.get(getCountryId());
		} else {
			return null;
		}

	}

	/**
	 * Stores country and language as JSON strings, units by name and push and sound as booleans,
	 * under the keys readDataFromSharedPreferences reads. The context, country, language and units
	 * must all be set beforehand. commit() writes synchronously.
	 */
	public void writeDataToSharedPreferences() {
		SharedPreferences settings = mContext.getSharedPreferences("gffus", Context.MODE_PRIVATE);

		settings.edit().putString("country", mSingleton.mCountry.writeToJSON()).putString("language",
				mSingleton.getLanguage().writeToJSON()).putString("units", mSingleton.mUnits.toString()).putBoolean("push_enabled",
				(mPushEnabled == OnOff.ON ? true : false)).putBoolean("sound_enabled", (mSoundEnabled == OnOff.ON ? true : false)).putBoolean("onboarded",
				mSingleton.isOnboarded()).putBoolean("termsOfService", mSingleton.mTermsOfService).commit();

	}

	/**
	 * Restores what writeDataToSharedPreferences saved. A missing country or language keeps the
	 * current object. Missing push, sound and onboarded values fall back to false, and terms of
	 * service keeps its in-memory value.
	 */
	public void readDataFromSharedPreferences() {
		SharedPreferences settings = mContext.getSharedPreferences("gffus", Context.MODE_PRIVATE);

		String country = settings.getString("country", null);
		if (country != null) {
			mCountry = new Country(country);
		}

		String language = settings.getString("language", null);
		if (language != null) {
			mLanguage = new Language(language);
		}

		// Any stored text other than the imperial name, matched case-insensitively, becomes
		// METRIC; this includes the "unset" default.
		String strUnits = settings.getString("units", "unset");

		Units unit;

		// Validate the units preference
		if (strUnits.compareToIgnoreCase(Units.IMPERIAL.toString()) == 0) {
			unit = Units.IMPERIAL;
		} else {
			unit = Units.METRIC;
		}

		mSingleton.mPushEnabled = settings.getBoolean("push_enabled", false) ? OnOff.ON : OnOff.OFF;
		mSingleton.mSoundEnabled = settings.getBoolean("sound_enabled", false) ? OnOff.ON : OnOff.OFF;
		mSingleton.setUnits(unit);
		mTermsOfService = settings.getBoolean("termsOfService", mTermsOfService);
		mIsOnboarded = settings.getBoolean("onboarded", false);
	}

	public void updateSharedPrefVersions() {
		mContext.getSharedPreferences("gffus", Context.MODE_PRIVATE);
	}

	/**
	 * If the list is not loaded yet, the callback is kept and fires from putValidLanguageList;
	 * only one pending callback is held, so a second call replaces the first. A list whose load
	 * failed fails the callback at once.
	 */
	public void getCurrentValidLanguageListWithCallback(GetLanguageCallback callback) {
		if (getCurrentValidLanguageList() != null) {
			callback.languageSuccess(getCurrentValidLanguageList());
		} else if (mValidLanguageList.containsKey(getCountryId())) {
			callback.fail("Language result is NULL");
		} else {
			mGetLanguageCallback = callback;
		}
	}

	/**
	 * Pending callbacks fire for any country id, not just the current one, and are cleared
	 * afterwards so each fires at most once. A null list, a failed load, fails the language
	 * callback.
	 */
	public void putValidLanguageList(int countryId, ArrayList<Language> result) {
		mValidLanguageList.put(countryId, result);
		Log.d("Blamo", "Adding language " + result + "for country " + countryId);
		if (mGetLanguageCallback != null) {
			if (result == null) {
				mGetLanguageCallback.fail("Language result is NULL");
			} else {
				mGetLanguageCallback.languageSuccess(result);
			}
		}

		if (mGetDefaultLanguageCallback != null) {
			// A null or empty list counts as failure for the default-language callback.
			if (result == null || result.isEmpty()) {
				if (mGetDefaultLanguageCallback != null) {
					mGetDefaultLanguageCallback.fail("Language result is NULL");
				}
			} else {
				mGetDefaultLanguageCallback.success();
			}
		}

		mGetLanguageCallback = null;
		mGetDefaultLanguageCallback = null;
	}

	public ArrayList<Country> getCountryList() {
		return mCountryList;
	}

	/**
	 * mCountryList starts as an empty list, so the callback normally runs at once, possibly with
	 * no countries. It is parked only after setCountryList(null).
	 */
	public void getCountryListWithCallback(GetCountryCallback callback) {
		if (getCountryList() != null) {
			callback.countrySuccess(getCountryList());
		} else {
			mGetCountryCallback = callback;
		}
	}

	public void setCountryTitle(String countryTitle) {
		if (mCountry == null) {
			mCountry = new Country();
		}
		mSingleton.mCountry.setTitle(countryTitle);
	}

	/**
	 * Replaces the list and hands it to the parked callback, if any. The callback is then dropped
	 * so it fires only once.
	 */
	public void setCountryList(ArrayList<Country> countries) {
		mCountryList = countries;

		if (mGetCountryCallback != null) {
			mGetCountryCallback.countrySuccess(countries);
		}
		mGetCountryCallback = null;
	}

	/**
	 * The parameter shadows the field of the same name, hence this. when parking it. A parked
	 * callback fires on the next putValidLanguageList call.
	 */
	public void getDefaultLanguageWithCallback(GetDefaultLanguageCallback mGetDefaultLanguageCallback) {
		if (getDefaultLanguage() != null) {
			Log.e("TAG", "YEAH it is successful");
			mGetDefaultLanguageCallback.success();
		} else {
			this.mGetDefaultLanguageCallback = mGetDefaultLanguageCallback;
		}
	}

	/**
	 * Like setCountryId, this creates an empty Language first, so title and id can be set
	 * independently.
	 */
	public void setLanguageTitle(String languageTitle) {
		if (mLanguage == null) {
			mLanguage = new Language();
		}
		mSingleton.mLanguage.setTitle(languageTitle);
	}

	public void setLanguageId(Integer languageId) {
		if (mLanguage == null) {
			mLanguage = new Language();
		}
		mSingleton.mLanguage.setId(languageId);
	}

	public void setAllLanguageList(ArrayList<Language> arrayList) {
		mSingleton.mAllLanguages = arrayList;
	}

	public ArrayList<Language> getAllLanguagesList() {
		return mAllLanguages;
	}

}
