/*
 * Carries a map area as its south-west and north-east corners, plus a centre point and address and
 * status text. As a Parcelable it can be passed between Android components. Corners can be set
 * from a Maps LatLngBounds and turned back into one. findCenter derives a midpoint from the
 * corners and is separate from the stored centre.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Domain class to store Bounds
 * 
 */
public class Bounds implements Parcelable {
	/* Instance variables */
	private LatLng mSWbounds;
	private LatLng mNEbounds;
	private String mAddress;
	private String mStatus;
	private LatLng mCenter;

	public static final Parcelable.Creator<Bounds> CREATOR = new Parcelable.Creator<Bounds>() {

		@Override
		public Bounds createFromParcel(Parcel source) {
			return new Bounds(source);
		}

		@Override
		public Bounds[] newArray(int size) {
			return new Bounds[size];
		}
	};

	public Bounds() {
	}

	private Bounds(Parcel in) {
		readFromParcel(in);
	}

	public LatLng getSWbounds() {
		return mSWbounds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * All three points must be non-null. The eight writes must stay in the same order as
     * readFromParcel, or values are read back into the wrong fields.
     */
    @Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(mSWbounds.latitude);
		out.writeDouble(mSWbounds.longitude);
		out.writeDouble(mNEbounds.latitude);
		out.writeDouble(mNEbounds.longitude);
		out.writeString(mAddress);
		out.writeString(mStatus);
		out.writeDouble(mCenter.latitude);
		out.writeDouble(mCenter.longitude);
	}

	private void readFromParcel(Parcel in) {
		mSWbounds = new LatLng(in.readDouble(), in.readDouble());
		mNEbounds = new LatLng(in.readDouble(), in.readDouble());
		mAddress = in.readString();
		mStatus = in.readString();
		mCenter = new LatLng(in.readDouble(), in.readDouble());
	}

	public void setSWbounds(LatLng bounds) {
		mSWbounds = bounds;
	}

	public LatLng getNEbounds() {
		return mNEbounds;
	}

	public void setNEbounds(LatLng bounds) {
		this.mNEbounds = bounds;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String Address) {
		this.mAddress = Address;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public void setCenter(LatLng mCenter) {
		this.mCenter = mCenter;
	}

	public void setCenter(String lat, String lon) {
		// Parses decimal strings. A non-numeric string throws NumberFormatException and null
		// throws NullPointerException.
		mCenter = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
	}

	public void setBounds(LatLngBounds bounds) {
		setSWbounds(bounds.southwest);
		setNEbounds(bounds.northeast);
	}

	/**
	 * Plain average of the corner coordinates. Example: SW (10, 20) and NE (12, 24) give (11, 22).
	 * Both corners must be set.
	 */
	public LatLng findCenter() {
		double lat = (mNEbounds.latitude + mSWbounds.latitude) / 2;
		double lng = (mNEbounds.longitude + mSWbounds.longitude) / 2;

		return new LatLng(lat, lng);
	}

	public LatLngBounds getLatLngBounds() {
		// Any exception from building the bounds is printed and null is returned instead, so
		// callers must check for null.
		try {
			return new LatLngBounds(mSWbounds, mNEbounds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

}
