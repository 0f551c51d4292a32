/*
 * Holds one station record (brand, description, address parts, phone numbers, coordinates, a
 * feature list, opening hours and filter ids) and flattens it into an Android Parcel so it can be
 * passed between components. writeToParcel and readFromParcel must handle the same fields in the
 * same order, with each list preceded by its size; changing one without the other scrambles every
 * later field. The no-argument constructor starts empty feature and hours lists but leaves the
 * strings, coordinates and filters null, while the Parcel constructor rebuilds everything from the
 * stream. dumpAll renders most fields as one text string.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;

public class StationFeature implements Parcelable{
	private String mBrand;
	private String mDesc;
	private String mAddress;
	private String mCity;
	private String mPhone;
	private String mMobile;
	private String mCountry;
	private String mZip;
	private String mRegion;
	private Double mLat;
	private Double mLon;
	private ArrayList<Features> mFeatures;
	/**
	 * Not created by the no-argument constructor, so it stays null until setFilters is called or
	 * it is read from a Parcel.
	 */
	private ArrayList<Integer> mFilters;
	
	/**
	 * Required by the Parcelable contract; the platform uses it to rebuild single instances and
	 * arrays when unparcelling.
	 */
	public static final Parcelable.Creator<StationFeature> CREATOR = new Parcelable.Creator<StationFeature>() {
		
		@Override
		public StationFeature createFromParcel(Parcel source) {
			return new StationFeature(source);
		}

		@Override
		public StationFeature[] newArray(int size) {
			return new StationFeature[size];
		}
    };
    
	/**
	 * Starts both lists empty so addFeature and addHours work at once; strings, coordinates and
	 * filters stay null.
	 */
	public StationFeature(){
		mFeatures = new ArrayList<Features>();
		mHours = new ArrayList<BasicNameValuePair>();
	}
	
    /**
     * Each pair is parcelled as name then value; entries arrive only through addHours or a Parcel.
     */
    private ArrayList<BasicNameValuePair> mHours;

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mBrand);
		out.writeString(mDesc);
		out.writeString(mAddress);
		out.writeString(mCity);
		out.writeString(mRegion);
		out.writeString(mCountry);
		out.writeString(mZip);
		out.writeString(mPhone);
		out.writeString(mMobile);
		// writeDouble takes a primitive, so the Double fields are unboxed here and both
		// coordinates must be set before writing.
		out.writeDouble(mLat);		
		out.writeDouble(mLon);		
		// The count goes first so the reader knows how many entries follow; for two features the
		// stream gets 2 and then two id, name, url, image groups.
		out.writeInt(mFeatures.size());
		for (Features feature : mFeatures) {
			out.writeInt(feature.getId());
			out.writeString(feature.getName());
			out.writeString(feature.getUrl());
			// writeParcelable records the Bitmap's class with its data, so readParcelable can
			// restore it, a null image included.
			out.writeParcelable(feature.getImg(), flags);
		}
		out.writeInt(mHours.size());
		for (BasicNameValuePair hours : mHours) {
			out.writeString(hours.getName());
			out.writeString(hours.getValue());
		}
		// writeList accepts a null list, and the matching readArrayList turns it back into null.
		out.writeList(mFilters);
	}

	/**
	 * Does not run the no-argument constructor; readFromParcel creates fresh feature and hours
	 * lists itself.
	 */
	public StationFeature(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Mirrors writeToParcel: region is read before country, and zip before phone, matching the write
	 * order.
	 */
	private void readFromParcel(Parcel in) {
		mBrand = in.readString();
		mDesc = in.readString();
		mAddress = in.readString();
		mCity = in.readString();
		mRegion = in.readString();
		mCountry = in.readString();
		mZip = in.readString();
		mPhone = in.readString();
		mMobile = in.readString();
		mLat = in.readDouble();
		mLon = in.readDouble();
		mFeatures = new ArrayList<Features>();
		// Counts down from the written size, so a size of 0 adds nothing, while entries are still
		// appended in the order they were written.
		for (int i = in.readInt(); i > 0; i--) {
			Features feature = new Features();
			feature.setId(in.readInt());
			feature.setName(in.readString());
			feature.setUrl(in.readString());
			feature.setImg((Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
			mFeatures.add(feature);
		}
		mHours = new ArrayList<BasicNameValuePair>();
		for (int i = in.readInt(); i > 0; i--) {
			// Java evaluates arguments left to right, so the first string read becomes the name
			// and the second the value, matching the write order.
			mHours.add(new BasicNameValuePair(in.readString(), in.readString()));
		}
		// Uses the Integer class loader, since the values are the boxed ints written by writeList.
		mFilters = in.readArrayList(Integer.class.getClassLoader());
	}
	
	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes show up in later parcelling and
	 * dumps.
	 */
	public ArrayList<Features> getFeatures() {
		return mFeatures;
	}

	public void setFeatures(ArrayList<Features> mFeatures) {
		this.mFeatures = mFeatures;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String mDesc) {
		this.mDesc = mDesc;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}

	public String getBrand() {
		return mBrand;
	}

	public void setBrand(String mBrand) {
		this.mBrand = mBrand;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String mZip) {
		this.mZip = mZip;
	}

	public String getRegion() {
		return mRegion;
	}

	public void setRegion(String mRegion) {
		this.mRegion = mRegion;
	}
	
	/**
	 * Appends without checking for duplicates; the order added is the order parcelled.
	 */
	public void addHours(BasicNameValuePair hours){
		mHours.add(hours);
	}

	public ArrayList<BasicNameValuePair> getHours(){
		return mHours;
	}
	
	/**
	 * Builds the text by repeated concatenation with both lists null-checked; each feature adds
	 * "id: X,name: Y,url: Z,", so id 3, name Wash and no url give "id: 3,name: Wash,url: null,".
	 * Images, coordinates and filters are left out.
	 */
	public String dumpAll(){
		String dump = "FEATURES: "
				+ "[brand:" + mBrand + "]";
		dump+=",[features: ";
		if(mFeatures != null){
			Iterator<Features> iter = mFeatures.iterator();
			while (iter.hasNext()) {
				Features feature = iter.next();
				dump+="id: " + feature.getId() + ",";
				dump+="name: " + feature.getName() + ",";
				dump+="url: " + feature.getUrl() + ",";
			}
		}
		dump+="]";
		dump+=",[hours: ";
		if(mHours != null){
			Iterator<BasicNameValuePair> iter = mHours.iterator();
			while (iter.hasNext()) {
				BasicNameValuePair hours = iter.next();
				dump+=hours.toString() + ",";
			}
		}		
		dump+="]";
		dump+=",[description: " + mDesc + "]";
		dump+=",[address: " + mAddress + "]";
		dump+=",[city: " + mCity + "]";
		dump+=",[phone: " + mPhone + "]";
		dump+=",[mobile: " + mMobile + "]";
		dump+=",[address: " + mAddress + "]";
		dump+=",[city: " + mCity + "]";
		dump+=",[region: " + mRegion + "]";
		dump+=",[country: " + mCountry + "]";
		dump+=",[z: " + mZip + "]";
		return dump;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mMobile) {
		this.mMobile = mMobile;
	}

	public void addFeature(Features feature){
		mFeatures.add(feature);
	}
	
	public void setLat(Double d){
		mLat = d;
	}
	
	public Double getLat(){
		return mLat;
	}

	public void setLon(Double d){
		mLon = d;
	}
	
	public Double getLon(){
		return mLon;
	}

	/**
	 * May be null when the object came from the no-argument constructor and setFilters was never
	 * called.
	 */
	public ArrayList<Integer> getFilters() {
		return mFilters;
	}

	public void setFilters(ArrayList<Integer> filters) {
		this.mFilters = filters;
	}
	
}
