/*
 * Holds one country record (id, language id, description, ISO code, URL). It converts that record
 * to and from JSON text, which AppSettings uses to persist the chosen country, and to and from a
 * Parcel. The reading constructor and writeToJSON share the key constants, so the two round-trip.
 * The title accessors are another name for the description. A static comparator sorts countries by
 * title.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Domain class to store country information.
 * 
 */
public class Country implements Parcelable {

	private static final String URL = "url";
	private static final String ISO = "iso";
	private static final String DESCRIPTION = "description";
	private static final String LANG_ID = "lang_id";
	private static final String ID = "id";
	/* Instance variables */
	private int mId;
	private int mLangId;
	private String mDescription;
	private String mIso;
	private String mUrl;

	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

		@Override
		public Country createFromParcel(Parcel source) {
			return new Country(source);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

	public Country() {
	}

	private Country(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Constructor to read JSON data from input string.
	 * 
	 * @param countryJSON
	 */
	public Country(String countryJSON) {
		// Missing keys fall back to 0 or null. On malformed input the exception is only printed,
		// and fields not yet reached keep their defaults, so no input is ever rejected.
		try {
			JSONObject obj = new JSONObject(countryJSON);

			setId(obj.has(ID) ? obj.getInt(ID) : 0);
			setLangId(obj.has(LANG_ID) ? obj.getInt(LANG_ID) : 0);
			setDescription(obj.has(DESCRIPTION) ? obj.getString(DESCRIPTION) : null);
			setIso(obj.has(ISO) ? obj.getString(ISO) : null);
			setUrl(obj.has(URL) ? obj.getString(URL) : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getLangId() {
		return mLangId;
	}

	public void setLangId(int langId) {
		this.mLangId = langId;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getIso() {
		return mIso;
	}

	public void setIso(String iso) {
		this.mIso = iso;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getTitle() {
		return mDescription;
	}

	public void setTitle(String title) {
		this.mDescription = title;
	}

	/**
	 * Returns null if building the JSON fails. org.json drops a key whose value is null, and the
	 * reading constructor turns that missing key back into null.
	 */
	public String writeToJSON() {
		JSONObject obj = new JSONObject();

		String jsonString = null;
		try {
			obj.put(ID, mId);
			obj.put(LANG_ID, mLangId);
			obj.put(DESCRIPTION, mDescription);
			obj.put(ISO, mIso);
			obj.put(URL, mUrl);

			jsonString = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonString;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match readFromParcel.
		dest.writeInt(mId);
		dest.writeInt(mLangId);
		dest.writeString(mDescription);
		dest.writeString(mIso);
		dest.writeString(mUrl);
	}

	private void readFromParcel(Parcel input) {
		mId = input.readInt();
		mLangId = input.readInt();
		mDescription = input.readString();
		mIso = input.readString();
		mUrl = input.readString();
	}

	/**
	 * Casts both arguments to Country, so any other type throws ClassCastException. If either
	 * title is null the pair counts as equal; otherwise titles use String's natural,
	 * case-sensitive order.
	 */
	public static Comparator<? super Object> CountryComparator = new Comparator<Object>() {

		public int compare(Object st1, Object st2) {

			String countryName1 = ((Country) st1).getTitle();
			String countryName2 = ((Country) st2).getTitle();

			if (countryName1 != null && countryName2 != null) {
				return countryName1.compareTo(countryName2);
			} else {
				return 0;
			}
		}

	};

}
