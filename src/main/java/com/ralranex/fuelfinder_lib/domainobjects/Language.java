/*
 * Models a language with an id, an ISO code, a name, an English name and a default flag. It moves
 * between three forms: a JSON string, a Parcel, and Java serialization; the String constructor and
 * writeToJSON use the same five keys. Title and name are one field, so getTitle and setTitle read
 * and write mName. LanguageComparator orders languages by that name.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an Language
 */
public class Language implements Parcelable, Serializable
{
	/**
	 * JSON keys shared by the String constructor and writeToJSON, so a string written by one is
	 * read back by the other.
	 */
	private static final String ID = "id";
	private static final String ISO = "iso";
	private static final String NAME = "name";
	private static final String EN_NAME = "en_name";
	private static final String IS_DEFAULT = "is_default";

	public static Comparator<? super Object> LanguageComparator = new Comparator<Object>()
	{
		public int compare(Object st1, Object st2)
		{

			String languageName1 = ((Language) st1).getTitle();
			String languageName2 = ((Language) st2).getTitle();

			// A null name on either side counts as equal rather than throwing.
			if (languageName1 == null || languageName2 == null)
			{
				return 0;
			}
			// String.compareTo is case-sensitive and compares by char code, so "Zulu" sorts before
			// "english".
			return languageName1.compareTo(languageName2);
			// ascending order
		}
	};

	private int mId;
	private String mIso;
	private String mName;
	private String mEnName;

	private boolean mIsDefaultLanguage;

	/**
	 * Constructor
	 */
	public Language()
	{
	}

	private Language(Parcel in)
	{
		readFromParcel(in);
	}

	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>()
	{

		@Override
		public Language createFromParcel(Parcel source)
		{
			return new Language(source);
		}

		@Override
		public Language[] newArray(int size)
		{
			return new Language[size];
		}
	};

	public Language(String jsonString)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			// Missing keys fall back to 0, null or false. A key holding a value of the wrong type
			// throws JSONException, which is caught; the fields set so far keep their values and
			// the rest keep their defaults.
			setId(jsonObject.has(ID) ? jsonObject.getInt(ID) : 0);
			setIso(jsonObject.has(ISO) ? jsonObject.getString(ISO) : null);
			setName(jsonObject.has(NAME) ? jsonObject.getString(NAME) : null);
			setEnName(jsonObject.has(EN_NAME) ? jsonObject.getString(EN_NAME) : null);
			setIsDefaultLanguage(jsonObject.has(IS_DEFAULT) ? jsonObject.getBoolean(IS_DEFAULT) : false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	public String writeToJSON()
	{
		String jsonString = null;
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put(ID, getId());
			// org.json drops a key whose value is null, so a null ISO or name is left out of the
			// output and read back as null through the has checks.
			jsonObject.put(ISO, getIso());
			jsonObject.put(NAME, getName());
			jsonObject.put(EN_NAME, getEnName());
			jsonObject.put(IS_DEFAULT, isDefaultLanguage());

			// Stays null if a put throws, so callers get null rather than partial JSON.
			jsonString = jsonObject.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonString;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);
		dest.writeString(mIso);
		dest.writeString(mName);
		dest.writeString(mEnName);
		dest.writeInt(mIsDefaultLanguage ? 1 : 0);
	}

	/**
	 * Restores the Object from a Parcel
	 * 
	 * @param in
	 */
	private void readFromParcel(Parcel in)
	{
		mId = in.readInt();
		mIso = in.readString();
		mName = in.readString();
		mEnName = in.readString();
		mIsDefaultLanguage = in.readInt() != 0;
	}

	/**
	 * Gets the Id
	 * 
	 * @return
	 */
	public int getId()
	{
		return mId;
	}

	/**
	 * Sets the id
	 * 
	 * @param id
	 */
	public void setId(int id)
	{
		this.mId = id;
	}

	/**
	 * Gets the Iso
	 * 
	 * @return
	 */
	public String getIso()
	{
		return mIso;
	}

	/**
	 * Sets the Iso
	 * 
	 * @param iso
	 */
	public void setIso(String iso)
	{
		this.mIso = iso;
	}

	/**
	 * Gets the Name
	 * 
	 * @return
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Sets the Name
	 * 
	 * @param name
	 */
	public void setName(String name)
	{
		this.mName = name;
	}

	/**
	 * Gets the En_Name
	 * 
	 * @return
	 */
	public String getEnName()
	{
		return mEnName;
	}

	/**
	 * Sets the En_Name
	 * 
	 * @param enName
	 */
	public void setEnName(String enName)
	{
		this.mEnName = enName;
	}

	/**
	 * Get the language title
	 * 
	 * @return
	 */
	public String getTitle()
	{
		return mName;
	}

	/**
	 * Sets the language title
	 * 
	 * @param title
	 */
	public void setTitle(String title)
	{
		this.mName = title;
	}

	public void setIsDefaultLanguage(boolean isDefaultLanguage)
	{
		mIsDefaultLanguage = isDefaultLanguage;
	}

	public boolean isDefaultLanguage()
	{
		return mIsDefaultLanguage;
	}

}
