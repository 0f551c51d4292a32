/*
 * Plain holder for one cached URL response: a numeric id, the URL, the response body, and its
 * timestamp and expiry, kept as strings exactly as given. No parsing or validation happens here.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

/**
 * 
 * Domain class to store a cached URL response.
 *
 */
public class CachedUrl {
	/*Instance variables*/
	private long mId;
	private String mUrl;
	private String mTimeStamp;
	private String mResponse;
	private String mExpires;
	
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public long getId() {
		return mId;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public String getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(String mTimeStamp) {
		this.mTimeStamp = mTimeStamp;
	}

	public String getResponse() {
		return mResponse;
	}

	public void setResponse(String mResponse) {
		this.mResponse = mResponse;
	}

	public String getExpires() {
		return mExpires;
	}

	public void setExpires(String mExpires) {
		this.mExpires = mExpires;
	}


}
