package com.ralranex.fuelfinder_lib.domainobjects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an Promotion
 */
public class Promotion implements Parcelable
{
	/**
	 * Boxed, so it can hold null; the parcel keeps the null.
	 */
	private Integer mPromoId;
	private boolean mActiveSlider;
	private boolean mActivePage;
	private String mTargetNewPage;
	private String mImgUrl;
	/**
	 * mImg and mNext are held only in memory and are not written to the parcel.
	 */
	private Bitmap mImg;
	private Promotion mNext;
	private long mDuration;

	/**
	 * Constructor
	 */
	public Promotion()
	{
		super();
	}

	private Promotion(Parcel in)
	{
		readFromParcel(in);
	}

	public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>()
	{

		@Override
		public Promotion createFromParcel(Parcel source)
		{
			return new Promotion(source);
		}

		@Override
		public Promotion[] newArray(int size)
		{
			return new Promotion[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The parcel layout is id, the two flags as ints, target page, image URL and duration.
		// readFromParcel follows this exact order.
		out.writeValue(mPromoId);
		out.writeInt(mActiveSlider ? 1 : 0);
		out.writeInt(mActivePage ? 1 : 0);
		out.writeString(mTargetNewPage);
		out.writeString(mImgUrl);
		out.writeLong(mDuration);
	}

	/**
	 * Restores the Object from a Parcel
	 * 
	 * @param in
	 */
	private void readFromParcel(Parcel in)
	{
		mPromoId = (Integer) in.readValue(Integer.class.getClassLoader());
		mActiveSlider = in.readInt() != 0;
		mActivePage = in.readInt() != 0;
		mTargetNewPage = in.readString();
		mImgUrl = in.readString();
		mDuration = in.readLong();
	}

	/**
	 * Gets the promo_Id
	 * 
	 * @return
	 */
	public Integer getPromoId()
	{
		return mPromoId;
	}

	/**
	 * Sets the Id
	 * 
	 * @param PromoId
	 */
	public void setPromoId(Integer PromoId)
	{
		this.mPromoId = PromoId;
	}

	/**
	 * Gets if it is in active slider
	 * 
	 * @return
	 */
	public boolean isActiveSlider()
	{
		return mActiveSlider;
	}

	/**
	 * Sets the Active slider
	 * 
	 * @param activeSlider
	 */
	public void setActiveSlider(boolean activeSlider)
	{
		this.mActiveSlider = activeSlider;
	}

	/**
	 * Gets if it is in active page
	 * 
	 * @return
	 */
	public boolean isActivePage()
	{
		return mActivePage;
	}

	/**
	 * Sets the Active page
	 * 
	 * @param activePage
	 */
	public void setActivePage(boolean activePage)
	{
		this.mActivePage = activePage;
	}

	/**
	 * Gets the target_new_page
	 * 
	 * @return
	 */
	public String getTargetNewPage()
	{
		return mTargetNewPage;
	}

	/**
	 * Sets the target new page
	 * 
	 * @param targetNewPage
	 */
	public void setTargetNewPage(String targetNewPage)
	{
		this.mTargetNewPage = targetNewPage;
	}

	/**
	 * Gets the img_url
	 * 
	 * @return
	 */
	public String getImgUrl()
	{
		return mImgUrl;
	}

	/**
	 * Sets the img url
	 * 
	 * @param imgUrl
	 */
	public void setImgUrl(String imgUrl)
	{
		this.mImgUrl = imgUrl;
	}

	/**
	 * Gets the img
	 * 
	 * @return
	 */
	public Bitmap getImg()
	{
		return mImg;
	}

	/**
	 * Sets the image
	 * 
	 * @param img
	 */
	public void setImg(Bitmap img)
	{
		this.mImg = img;
	}

	/**
	 * Gets the next Promotion
	 * 
	 * @return
	 */
	public Promotion getNext()
	{
		return mNext;
	}

	/**
	 * Sets the next promotion
	 * 
	 * @param next
	 */
	public void setNext(Promotion next)
	{
		this.mNext = next;
	}

	/**
	 * This debug string shows mNext and mImg through their toString values, not their contents.
	 * mDuration is not included.
	 */
	public String dump()
	{
		String dump = "";
		dump += "[mPromoId:" + mPromoId + "],";
		dump += "[mActiveSlider:" + mActiveSlider + "],";
		dump += "[mActivePage:" + mActivePage + "],";
		dump += "[mTargetNewPage:" + mTargetNewPage + "],";
		dump += "[mImgUrl:" + mImgUrl + "],";
		dump += "[mImg:" + mImg + "],";
		dump += "[mNext:" + mNext + "]";
		return dump;
	}

	public long getDuration()
	{
		return mDuration;
	}

	public void setDuration(long duration)
	{
		this.mDuration = duration;
	}

}
