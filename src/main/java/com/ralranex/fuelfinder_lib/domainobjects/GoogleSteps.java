/*
 * Holds one step of a route: distance, duration and maneuver strings, an HTML text, a travel mode,
 * a step number, start and end LatLng points and a polyline of LatLng points. Fields are set one
 * by one through the setters. The object moves between components through the Parcel methods,
 * whose read order mirrors the write order.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class GoogleSteps implements Parcelable
{
	private String mDistance;

	private String mDuration;

	private LatLng mEndLocation;

	private String mHtml;

	private ArrayList<LatLng> mPolyline;

	private LatLng mStartLocation;

	private String mTravelMode;

	private String mManeuver;

	private int mNumber;

	public GoogleSteps()
	{
	}

	/**
	 * Private, so rebuilding from a Parcel goes only through CREATOR.
	 */
	private GoogleSteps(Parcel source)
	{
		readFromParcel(source);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mDistance);
		out.writeString(mDuration);
		// LatLng values go in as Parcelables and may be null; readFromParcel reads them back with
		// the LatLng class loader at the same positions.
		out.writeParcelable(mEndLocation, flags);
		out.writeString(mHtml);
		// The polyline is written as a generic list, each point stored with its type, and is read
		// back with readArrayList.
		out.writeList(mPolyline);
		out.writeParcelable(mStartLocation, flags);
		out.writeString(mTravelMode);
		out.writeString(mManeuver);
		// The step number is a plain int, so a step whose number was never set travels as 0.
		out.writeInt(mNumber);
	}

	/**
	 * Must read in exactly the order writeToParcel writes; a mismatch hands one field's data to
	 * another.
	 */
	private void readFromParcel(Parcel in)
	{
		mDistance = in.readString();
		mDuration = in.readString();
		mEndLocation = in.readParcelable(LatLng.class.getClassLoader());
		mHtml = in.readString();
		mPolyline = in.readArrayList(LatLng.class.getClassLoader());
		mStartLocation = in.readParcelable(LatLng.class.getClassLoader());
		mTravelMode = in.readString();
		mManeuver = in.readString();
		mNumber = in.readInt();
	}

	public static final Parcelable.Creator<GoogleSteps> CREATOR = new Parcelable.Creator<GoogleSteps>()
	{

		@Override
		public GoogleSteps createFromParcel(Parcel source)
		{
			return new GoogleSteps(source);
		}

		@Override
		public GoogleSteps[] newArray(int size)
		{
			return new GoogleSteps[size];
		}
	};

	public String getDistance()
	{
		return mDistance;
	}

	public void setDistance(String mDistance)
	{
		this.mDistance = mDistance;
	}

	public String getDuration()
	{
		return mDuration;
	}

	public void setDuration(String mDuration)
	{
		this.mDuration = mDuration;
	}

	public LatLng getEndLocation()
	{
		return mEndLocation;
	}

	public void setEndLocation(LatLng mEndLocation)
	{
		this.mEndLocation = mEndLocation;
	}

	public String getHtml()
	{
		return mHtml;
	}

	public void setHtml(String mHtml)
	{
		this.mHtml = mHtml;
	}

	public ArrayList<LatLng> getPolyline()
	{
		return mPolyline;
	}

	public void setPolyline(ArrayList<LatLng> mPolyline)
	{
		this.mPolyline = mPolyline;
	}

	public LatLng getStartLocation()
	{
		return mStartLocation;
	}

	public void setStartLocation(LatLng mStartLocation)
	{
		this.mStartLocation = mStartLocation;
	}

	public String getTravelMode()
	{
		return mTravelMode;
	}

	public void setTravelMode(String mTravelMode)
	{
		this.mTravelMode = mTravelMode;
	}

	public String getManeuver()
	{
		return mManeuver;
	}

	public void setManeuver(String mManeuver)
	{
		this.mManeuver = mManeuver;
	}

	public int getNumber()
	{
		return mNumber;
	}

	public void setNumber(int mNumber)
	{
		this.mNumber = mNumber;
	}

}
