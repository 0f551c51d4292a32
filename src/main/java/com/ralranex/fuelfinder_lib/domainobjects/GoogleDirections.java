/*
 * Holds one directions result: a distance string, an end address, a status string, an overview
 * list of LatLng points and an ordered list of GoogleSteps. The no-argument constructor starts
 * with an empty step list for addSteps to append to. The Parcel constructor instead takes both
 * lists from the parcel as writeToParcel wrote them.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class GoogleDirections implements Parcelable
{
	private String mDistance;
	private ArrayList<LatLng> mOverview;
	private ArrayList<GoogleSteps> mSteps;

	public String getEndAddress()
	{
		return mEndAddress;
	}

	public void setEndAddress(String mEndAddress)
	{
		this.mEndAddress = mEndAddress;
	}

	public String getStatus()
	{
		return mStatus;
	}

	public void setStatus(String mStatus)
	{
		this.mStatus = mStatus;
	}

	public String getDistance()
	{
		return mDistance;
	}

	public void setDistance(String distance)
	{
		mDistance = distance;
	}

	/**
	 * Needs mSteps to be non-null; after unparcelling it is whatever list was written, not a fresh
	 * one.
	 */
	public void addSteps(GoogleSteps step)
	{
		mSteps.add(step);
	}

	public ArrayList<GoogleSteps> getSteps()
	{
		return mSteps;
	}

	private String mEndAddress;
	private String mStatus;

	public GoogleDirections()
	{
		mSteps = new ArrayList<GoogleSteps>();
	}

	public GoogleDirections(Parcel source)
	{
		readFromParcel(source);
	}

	public ArrayList<LatLng> getOverview()
	{
		return mOverview;
	}

	public void setOverview(ArrayList<LatLng> overview)
	{
		this.mOverview = overview;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The field order must match readFromParcel. writeList stores each element with its type,
		// and readArrayList needs the LatLng and GoogleSteps class loaders to rebuild them.
		out.writeList(mOverview);
		out.writeString(mDistance);
		out.writeList(mSteps);
		out.writeString(mEndAddress);
		out.writeString(mStatus);
	}

	private void readFromParcel(Parcel in)
	{
		mOverview = in.readArrayList(LatLng.class.getClassLoader());
		mDistance = in.readString();
		mSteps = in.readArrayList(GoogleSteps.class.getClassLoader());
		mEndAddress = in.readString();
		mStatus = in.readString();
	}

	public static final Parcelable.Creator<GoogleDirections> CREATOR = new Parcelable.Creator<GoogleDirections>()
	{

		@Override
		public GoogleDirections createFromParcel(Parcel source)
		{
			return new GoogleDirections(source);
		}

		@Override
		public GoogleDirections[] newArray(int size)
		{
			return new GoogleDirections[size];
		}
	};
}
