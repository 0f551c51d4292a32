package com.ralranex.fuelfinder_lib.domainobjects;

import android.graphics.Bitmap;

/**
 * One feature of a station (a service, a payment, a badge). A feature with a url has a badge
 * image, fetched later into img.
 */
public class Features {

	private int mId;
	private String mName;
	private String mUrl;
	private Bitmap mImg;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public Bitmap getImg() {
		return mImg;
	}

	public void setImg(Bitmap img) {
		this.mImg = img;
	}
}
