/*
 * Holds one fuel station for the map: address and contact fields, coordinates, distance, filter
 * ids, flags, and clustering data that links a station to a parent station and a bounds box.
 * Stations sort by distance truncated to whole units, through compareTo or either static
 * comparator. They pass between Android components as Parcels, where writeToParcel and
 * readFromParcel encode the same fields in the same order, the parent station included
 * recursively. newCopy and clone give field-by-field copies that share referenced objects with the
 * original.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Comparator;

public class Station implements Comparable<Station>, Cloneable, Parcelable  {

	// for shaping out the bounds of the clusters
	private static final double boundsOffsetLat = 0.0005;
	/**
	 * Subtracted from the southwest corner and added to the northeast one in the string form of
	 * setClusterBounds, widening the box on every side.
	 */
	private static final double boundsOffsetLng = 0.0001;

	/**
	 * Android uses this to rebuild stations and station arrays from a Parcel, through the
	 * Station(Parcel) constructor.
	 */
	public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
		public Station createFromParcel(Parcel in) {
			return new Station(in);
		}

		public Station[] newArray(int size) {
			return new Station[size];
		}
	};

	/**
	 * Each distance is cast to int first, so 2.3 and 2.9 compare as equal and the fractional part
	 * never affects order.
	 */
	public static Comparator<Station> StationComparator = new Comparator<Station>() {
		public int compare(Station st1, Station st2) {
			Integer dist1 = (int) st1.getDist();
			Integer dist2 = (int) st2.getDist();
			return dist1.compareTo(dist2);
		}
	};

	// compares by distance as well
	public static Comparator<Station> StationComparatorAlphabet = new Comparator<Station>() {
		public int compare(Station st1, Station st2) {
			Integer dist1 = (int) st1.getDist();
			Integer dist2 = (int) st2.getDist();
			return dist1.compareTo(dist2);
		}
	};
	
	/**
	 * Direction stored with the parent link by assignBelongsTo and parceled as its name.
	 */
	public static enum Clustering {
		EXPANDING,
		CONTRACTING
	}
	
	/**
	 * Filter ids; copies made by newCopy hold this same list, so a change through one shows in the
	 * other.
	 */
	private ArrayList<Integer> mFilters;
	private int mId;
	
	private String mDesc;
	private String mCountry;
	private String mBrand;
	private String mState;
	private String mPhone;
	private String mAddress;
	private String mCity;
	private Double mLatitude;
	private Double mLongitude;
	
	private String mZip;
	/**
	 * Text distance kept apart from mDist; only mDist takes part in sorting.
	 */
	private String mDistance;
	private String mCount;
	private double mDist;
	private boolean mFavorite = false;
	private String mMobile;
	private boolean mIsFiltered = false;
	private boolean mIsDestination = false;
	
	/**
	 * Area covered by this station's cluster, set directly or built from corner strings.
	 */
	private LatLngBounds mCluster;

	/**
	 * Only the info-window flag is set explicitly; the Parcel constructor does not pass through
	 * here.
	 */
	public Station() {
		mIsInfoWindowShown = false;
	}
	
	private Station mBelongsTo;
	private Clustering mType;
	/**
	 * Sets parent and direction together; a null type is later parceled as the text "null".
	 */
	public void assignBelongsTo(Station belongsTo, Clustering type) {
		mType = type;
		mBelongsTo = belongsTo;
	}
	
	@Override
	protected Station clone() throws CloneNotSupportedException {
		return (Station) super.clone();
	}
	
	/**
	 * Copies every field through its setter into a new Station; the filter list, cluster bounds
	 * and parent station are shared by reference, not duplicated.
	 */
	public Station newCopy() {
		Station ret = new Station();
				
		ret.setFilters(mFilters);
		ret.setId(mId);
		ret.setCountry(mCountry);
		ret.setDesc(mDesc);
		ret.setBrand(mBrand);
		ret.setState(mState);
		ret.setPhone(mPhone);
		ret.setAddress(mAddress);
		ret.setCity(mCity);
		ret.setLatitude(mLatitude);
		ret.setLongitude(mLongitude);
		ret.setZip(mZip);
		ret.setDistance(mDistance);
		ret.setCount(mCount);
		ret.setDist(mDist);
		ret.setFavorite(mFavorite);
		ret.setMobile(mMobile);
		ret.setFiltered(mIsFiltered);
		ret.setDestination(mIsDestination);
		ret.setClusterBounds(mCluster);
		ret.assignBelongsTo(mBelongsTo, mType);
		ret.setStatus(_status);
		ret.setInfoWindowShown(mIsInfoWindowShown);
		
		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(mFilters);
		out.writeInt(mId);
		out.writeString(mCountry);
		out.writeString(mDesc);
		out.writeString(mBrand);
		out.writeString(mState);
		out.writeString(mPhone);
		out.writeString(mAddress);
		out.writeString(mCity);
		// writeDouble takes a primitive, so latitude and longitude must both be set before a
		// station is parceled.
		out.writeDouble(mLatitude);
		out.writeDouble(mLongitude);
		out.writeString(mZip);
		out.writeString(mDistance);
		out.writeString(mCount);
		out.writeDouble(mDist);
		out.writeInt(mFavorite? 1 : 0);
		out.writeString(mMobile);
		out.writeInt(mIsFiltered? 1 : 0);
		out.writeInt(mIsDestination? 1 : 0);
		out.writeParcelable(mCluster, flags);
		// The parent is written through its own writeToParcel, so a chain of parents is encoded
		// one inside another; a null parent reads back as null.
		out.writeParcelable(mBelongsTo, flags);
		// The clustering type travels as its enum name, or as "null" when unset.
		out.writeString(this.mType==null? "null" : this.mType.toString());
		out.writeString(this._status);
		out.writeInt(mIsInfoWindowShown? 1 : 0);
	}

	private void readFromParcel(Parcel in) {
		mFilters = in.readArrayList(ArrayList.class.getClassLoader());
		mId = in.readInt();
		mCountry = in.readString();
		mDesc = in.readString();
		mBrand = in.readString();
		mState = in.readString();
		mPhone = in.readString();
		mAddress = in.readString();
		mCity = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mZip = in.readString();
		mDistance = in.readString();
		mCount = in.readString();
		mDist = in.readDouble();
		mFavorite = in.readInt() !=0;
		mMobile = in.readString();
		mIsFiltered = in.readInt() != 0;
		mIsDestination = in.readInt() != 0;
		mCluster = in.readParcelable(LatLngBounds.class.getClassLoader());
		mBelongsTo = in.readParcelable(Station.class.getClassLoader());
		String type = in.readString();
		// Matches case-insensitively: "null" gives null, "CONTRACTING" gives CONTRACTING, and any
		// other text gives EXPANDING.
		mType = type.compareToIgnoreCase("null")==0 ? null : 
			(type.compareToIgnoreCase(Clustering.CONTRACTING.toString())==0 ? 
					Clustering.CONTRACTING : Clustering.EXPANDING);
		this._status = in.readString();
		mIsInfoWindowShown = in.readInt()==0? false : true;
	}

	/**
	 * Rebuilds a station by reading the fields in the order writeToParcel wrote them.
	 */
	public Station(Parcel in) {
		readFromParcel(in);
	}

	public Station getBelongsTo() {
		return mBelongsTo;
	}
	
	public Clustering getClusteringType() {
		return mType;
	}
	
	public ArrayList<Integer> getFilters() {
		return mFilters;
	}

	public void setFilters(ArrayList<Integer> filters) {
		mFilters = filters;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		this.mDesc = desc;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		this.mCountry = country;
	}

	public String getBrand() {
		return mBrand;
	}

	public void setBrand(String brand) {
		this.mBrand = brand;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		this.mState = state;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public Double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(Double latitude) {
		this.mLatitude = latitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(Double longitude) {
		this.mLongitude = longitude;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		this.mZip = zip;
	}
	
	public boolean isFiltered() {
		return mIsFiltered;
	}
	
	public void setFiltered(boolean filtered) {
		mIsFiltered = filtered;
	}

	public String getDistance() {
		return mDistance;
	}

	public void setDistance(String distance) {
		this.mDistance = distance;
	}
	
	public boolean isDestination() {
		return mIsDestination;
	}
	
	public void setDestination(boolean isDestination) {
		mIsDestination = isDestination;
	}

	public double getDist() {
		return mDist;
	}
	
	public void setDist(double dist) {
		mDist = dist;
	}
	
	@Override
	public int compareTo(Station another) {
		int compareQuantity = (int) another.getDist();

		return (int) this.mDist - compareQuantity;
	}
	
	public boolean isFavorite() {
		return mFavorite;
	}
	
	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
	}

	public String getCount() {
		return mCount;
	}
	
	public void setCount(String count) {
		this.mCount = count;
	}

	public LatLngBounds getClusterBounds() {
		return mCluster;
	}

	public void setClusterBounds(LatLngBounds cluster) {
		this.mCluster = cluster;
	}

	/**
	 * Parses the four corner strings and widens the box: for sw lat "52.0" and ne lat "52.01" the
	 * bounds run from 51.9995 to 52.0105, and longitudes move by 0.0001. Double.parseDouble throws
	 * on null or non-numeric text, and the LatLngBounds constructor rejects a southwest latitude
	 * above the northeast one.
	 */
	public void setClusterBounds(String neLat, String neLng, String swLat,
			String swLng) {
		double swLatD = Double.parseDouble(swLat) - boundsOffsetLat;
		double swLngD = Double.parseDouble(swLng) - boundsOffsetLng;
		LatLng southwest = new LatLng(swLatD, swLngD);
		double neLatD = Double.parseDouble(neLat) + boundsOffsetLat;
		double neLngD = Double.parseDouble(neLng) + boundsOffsetLng;
		LatLng northeast = new LatLng(neLatD, neLngD);
		mCluster = new LatLngBounds(southwest, northeast);
	}
	
	/**
	 * Status text, copied and parceled like the other fields but not used in ordering.
	 */
	private String _status;
	public String getStatus() {
		return this._status;
	}

	public void setStatus(String status) {
		this._status = status;
	}

	/**
	 * Builds a one-line debug string; each filter id ends in a comma, as in [3,7,], and the parent
	 * prints through Object.toString since Station defines no toString.
	 */
	public String dumpAll() {
		String dump = "STATION: [id:" + mId + "],[brand:" + mBrand + "]";
		dump += ",[";
		if (mFilters != null)
			for (Integer i : mFilters)
				dump += i + ",";
		dump += "]";
		dump += ",[country: " + mCountry + "]";
		dump += ",[d: " + mDesc + "]";
		dump += ",[state: " + mState + "]";
		dump += ",[phone: " + mPhone + "]";
		dump += ",[mobile: " + mMobile + "]";
		dump += ",[address: " + mAddress + "]";
		dump += ",[city: " + mCity + "]";
		dump += ",[latitude: " + mLatitude + "]";
		dump += ",[longitude: " + mLongitude + "]";
		dump += ",[z: " + mZip + "]";
		dump += ",[distance: " + mDistance + "]";
		dump += ",[cnt: " + mCount + "]";
		dump += ",[dist: " + mDist + "]";
		dump += ",[favorite: " + mFavorite + "]";
		dump += ",[is_filtered: " + mIsFiltered + "]";
		dump += ",[is_destination: " + mIsDestination + "]";
		dump += ",[cluster: " + mCluster + "]";
		dump += ",[belongs_to: " + mBelongsTo + "]";
		dump += ",[type: " + mType + "]";
		dump += ",[status: " + _status + "]";
		return dump;
	}

	/**
	 * Whether the map info window is open for this station; it is the last field parceled.
	 */
	private boolean mIsInfoWindowShown;
	public boolean isInfoWindowShown() {
		return mIsInfoWindowShown;
	}
	public void setInfoWindowShown(boolean isInfoWindowShown) {
		this.mIsInfoWindowShown = isInfoWindowShown;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		this.mMobile = mobile;
	}
}
