/*
 * Holds one drawer list entry: a title, URL and image URL, several string identifiers, a region,
 * two numbers and an optional in-memory image. It is Parcelable, so entries can be passed between
 * Android components. Parcelling keeps every field except the image. dumpAll renders the fields,
 * including the image object, as a single JSON string.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralranex.fuelfinder_lib.Logg;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerListItem implements Parcelable {
	private String mTitle;
	private String mUrl;
	private String mCpid;
	private String mNid;
	private String mDid;
	private String mChildren;
	private String mRegion;
	private String mImageUrl;
	/**
	 * Not written to the Parcel, so an item rebuilt from a Parcel has no image.
	 */
	private Bitmap mImg;
	private int mNumber;
	private int mDisplayNumber;

	public DrawerListItem() {

	}

	public DrawerListItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Eight strings then two ints. readFromParcel must read in the same order, or values land
		// in the wrong fields.
		out.writeString(this.mTitle);
		out.writeString(this.mUrl);
		out.writeString(this.mCpid);
		out.writeString(this.mNid);
		out.writeString(this.mDid);
		out.writeString(this.mChildren);
		out.writeString(this.mRegion);
		out.writeString(this.mImageUrl);
		out.writeInt(this.mNumber);
		out.writeInt(this.mDisplayNumber);
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setNumber(int number) {
		this.mNumber = number;
	}

	public int getNumber() {
		return this.mNumber;
	}

	public void setDisplayNumber(int number) {
		this.mDisplayNumber = number;
	}

	public int getDisplayNumber() {
		return this.mDisplayNumber;
	}

	/**
	 * Android uses this to rebuild items from a Parcel through the public Parcel constructor.
	 */
	public static final Parcelable.Creator<DrawerListItem> CREATOR = new Parcelable.Creator<DrawerListItem>() {
		public DrawerListItem createFromParcel(Parcel in) {
			return new DrawerListItem(in);
		}

		public DrawerListItem[] newArray(int size) {
			return new DrawerListItem[size];
		}
	};

	private void readFromParcel(Parcel in) {
		this.mTitle = in.readString();
		this.mUrl = in.readString();
		this.mCpid = in.readString();
		this.mNid = in.readString();
		this.mDid = in.readString();
		this.mChildren = in.readString();
		this.mRegion = in.readString();
		this.mImageUrl = in.readString();
		this.mNumber = in.readInt();
		this.mDisplayNumber = in.readInt();

	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUri) {
		this.mUrl = mUri;
	}

	public String getNid() {
		return mNid;
	}

	public void setNid(String mNid) {
		this.mNid = mNid;
	}

	public String getCpid() {
		return mCpid;
	}

	public void setCpid(String mCpid) {
		this.mCpid = mCpid;
	}

	public String getChildren() {
		return mChildren;
	}

	public void setChildren(String mChildren) {
		this.mChildren = mChildren;
	}

	public String getDid() {
		return mDid;
	}

	public void setDid(String mDid) {
		this.mDid = mDid;
	}

	public Bitmap getImage() {
		return mImg;
	}

	public void setImage(Bitmap img) {
		this.mImg = img;
	}

	public String getRegion() {
		return mRegion;
	}

	public void setRegion(String mRegion) {
		this.mRegion = mRegion;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	/**
	 * Keys are the field names. Null fields are left out, because org.json's put removes a key
	 * given null. On a JSONException the error is printed and logged, and null is returned.
	 */
	public String dumpAll() {
		String dump = null;

		JSONObject obj = new JSONObject();
		try {
			obj.put("mTitle", mTitle);
			obj.put("mUrl", mUrl);
			obj.put("mCpid", mCpid);
			obj.put("mNid", mNid);
			obj.put("mDid", mDid);
			obj.put("mChildren", mChildren);
			obj.put("mRegion", mRegion);
			obj.put("mImageUrl", mImageUrl);
			obj.put("mNumber", mNumber);
			obj.put("mDisplayNumber", mDisplayNumber);
			obj.put("mImg", mImg);
			dump = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			Logg.e("Failed: " + e.toString());
		}

		return dump;

	}

}
