/*
 * Holds one filter entry for a list: its description, an enabled string, an id, the locations of
 * an unselected and a selected image, the downloaded bytes of those two images, and selection and
 * text-animation flags. The image bytes start null and are filled by the download methods, which
 * reuse cached bytes and otherwise fetch from the stored location through ImageDownloader.
 * getImageUnselected and getImageSelected then decode the cached bytes on each call. writeToParcel
 * and readFromParcel carry all eleven fields, bytes included, so an item moved through a Parcel
 * keeps its downloaded images.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralranex.fuelfinder_lib.network.ImageDownloader;

/**
 * Represents a FiltersListItem
 */
public class FiltersListItem implements Parcelable
{
	private String mImageUnselectedLoc, mImageSelectedLoc, mDesc, mEnabled, mFilterCopy;

	private int mId;
	/**
	 * Null until a download succeeds or a parcel supplies bytes; a null array is what makes the
	 * matching download method fetch instead of reusing the cache.
	 */
	private byte[] mBitmapUnselectedBytes = null;
	private byte[] mBitmapSelectedBytes = null;
	private boolean mSelected = false, mAnimateTextIn = false, mAnimateTextOut = false;

	/**
	 * Constructor
	 */
	public FiltersListItem()
	{
	}

	public FiltersListItem(Parcel in)
	{
		this.readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order here must match readFromParcel field for field, since a Parcel stores no
		// names; moving or adding a line on only one side shifts every later value.
		out.writeString(mImageUnselectedLoc);
		out.writeString(mImageSelectedLoc);
		out.writeString(mDesc);
		out.writeString(mEnabled);
		out.writeInt(mId);
		// A null array is written as a length marker that createByteArray turns back into null, so
		// an item that never downloaded stays without images after a parcel round trip.
		out.writeByteArray(mBitmapUnselectedBytes);
		out.writeByteArray(mBitmapSelectedBytes);
		// Booleans travel as 1 or 0 ints, and readFromParcel treats any non-zero value as true.
		out.writeInt(mSelected ? 1 : 0);
		out.writeInt(mAnimateTextIn ? 1 : 0);
		out.writeInt(mAnimateTextOut ? 1 : 0);
		out.writeString(mFilterCopy);
	}

	public static final Parcelable.Creator<FiltersListItem> CREATOR = new Parcelable.Creator<FiltersListItem>()
	{

		@Override
		public FiltersListItem createFromParcel(Parcel source)
		{
			return new FiltersListItem(source);
		}

		@Override
		public FiltersListItem[] newArray(int size)
		{
			return new FiltersListItem[size];
		}

	};

	public String printOut()
	{
		String ret = "";
		ret += "[mImageLoc: ";
		ret += "[mDesc: ";
		ret += mDesc + "],";
		ret += "[mEnabled: ";
		ret += mEnabled + "],";
		ret += "[mId: ";
		ret += mId + "],";
		ret += "[mImage: ";
		ret += "[mSelectedImage: ";
		ret += "[mSelected: ";
		ret += mSelected + "],";
		ret += "[mAnimateTextIn: ";
		ret += mAnimateTextIn + "],";
		ret += "[mAnimateTextOut: ";
		ret += mAnimateTextOut + "],";
		ret += "[mFilterCopy: ";
		ret += mFilterCopy + "]";
		return ret;
	}

	/**
	 * Sets the Id
	 * 
	 * @param id
	 */
	public void setId(int id)
	{
		mId = id;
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
	 * Sets the Image String Location
	 * 
	 * @param imageLoc
	 */
	public void setImageUnselectedLoc(String imageLoc)
	{
		mImageUnselectedLoc = imageLoc;
	}

	/**
	 * Sets the Image String Location
	 * 
	 * @param imageLoc
	 */
	public void setImageSelectedLoc(String imageLoc)
	{
		mImageSelectedLoc = imageLoc;
	}

	/**
	 * Gets the Image String Location
	 * 
	 * @return
	 */
	public String getImageUnselectedLoc()
	{
		return mImageUnselectedLoc;
	}

	/**
	 * Gets the Image String Location
	 * 
	 * @return
	 */
	public String getImageSelectedLoc()
	{
		return mImageSelectedLoc;
	}

	/**
	 * Sets the Description
	 * 
	 * @param desc
	 */
	public void setDesc(String desc)
	{
		mDesc = desc;
	}

	/**
	 * Gets the Description
	 * 
	 * @return
	 */
	public String getDesc()
	{
		return mDesc;
	}

	/**
	 * Sets the Enabled flag
	 * 
	 * @param enabled
	 */
	public void setEnabled(String enabled)
	{
		mEnabled = enabled;
	}

	/**
	 * Gets the Enabled flag
	 * 
	 * @return
	 */
	public String getEnabled()
	{
		return mEnabled;
	}

	/**
	 * Restores the Object from a Parcel
	 * 
	 * @param in
	 */
	private void readFromParcel(Parcel in)
	{
		mImageUnselectedLoc = in.readString();
		mImageSelectedLoc = in.readString();
		mDesc = in.readString();
		mEnabled = in.readString();
		mId = in.readInt();
		// createByteArray reads the length prefix itself and returns null for a null array
		mBitmapUnselectedBytes = in.createByteArray();
		mBitmapSelectedBytes = in.createByteArray();
		mSelected = (in.readInt() != 0);
		mAnimateTextIn = (in.readInt() != 0);
		mAnimateTextOut = (in.readInt() != 0);
		mFilterCopy = in.readString();
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	public void setSelected(boolean mSelected)
	{
		this.mSelected = mSelected;
	}

	public boolean isAnimateTextIn()
	{
		return mAnimateTextIn;
	}

	public void setAnimateTextIn(boolean animateTextIn)
	{
		this.mAnimateTextIn = animateTextIn;
	}

	public boolean isAnimateTextOut()
	{
		return mAnimateTextOut;
	}

	public void setAnimateTextOut(boolean animateTextOut)
	{
		this.mAnimateTextOut = animateTextOut;
	}

	public String getFilterCopy()
	{
		return mFilterCopy;
	}

	public void setFilterCopy(String mFilterCopy)
	{
		this.mFilterCopy = mFilterCopy;
	}

	public Bitmap getImageUnselected()
	{
		Bitmap img = null;
		if (mBitmapUnselectedBytes != null)
		{
			// Decodes anew on every call, so each call returns a separate Bitmap; decodeByteArray
			// gives null if the bytes are not a decodable image.
			img = BitmapFactory.decodeByteArray(mBitmapUnselectedBytes, 0, mBitmapUnselectedBytes.length);
		}
		return img;
	}

	public Bitmap getImageSelected()
	{
		Bitmap img = null;
		if (mBitmapSelectedBytes != null)
		{
			img = BitmapFactory.decodeByteArray(mBitmapSelectedBytes, 0, mBitmapSelectedBytes.length);
		}
		return img;
	}

	public void downloadImageUnselected(final ImageDownloader.Callback callback)
	{
		if (mBitmapUnselectedBytes != null)
		{
			// Cached bytes go straight to the callback on the caller's thread, with no download.
			callback.downloadSuccesful(mBitmapUnselectedBytes);
		}
		else
		{
			ImageDownloader imgDownloader = new ImageDownloader(getImageUnselectedLoc(), new ImageDownloader.Callback()
			{
				public void downloadSuccesful(byte[] image)
				{
					// Caches the bytes before notifying, so a later call here or to
					// getImageUnselected reuses them.
					mBitmapUnselectedBytes = image;
					callback.downloadSuccesful(image);
				}

				public void downloadFailed(String error)
				{
					callback.downloadFailed(error);
				}
			});
			imgDownloader.downloadImage();
		}
	}

	public void downloadImageSelected(final ImageDownloader.Callback callback)
	{
		// Same caching rule as downloadImageUnselected, applied to the selected image and its
		// location.
		if (mBitmapSelectedBytes != null)
		{
			callback.downloadSuccesful(mBitmapSelectedBytes);
		}
		else
		{
			ImageDownloader imgDownloader = new ImageDownloader(getImageSelectedLoc(), new ImageDownloader.Callback()
			{
				public void downloadSuccesful(byte[] image)
				{
					mBitmapSelectedBytes = image;
					callback.downloadSuccesful(image);
				}

				public void downloadFailed(String error)
				{
					callback.downloadFailed(error);
				}
			});
			imgDownloader.downloadImage();
		}
	}

	public void downloadImages(final ImageDownloader.Callback callback)
	{
		// Fetches the two images one after the other. The selected download starts only after the
		// unselected one succeeds. A failure on the first is passed on, and the selected image is
		// then not tried.
		downloadImageUnselected(new ImageDownloader.Callback()
		{
			@Override
			public void downloadSuccesful(byte[] image)
			{
				downloadImageSelected(new ImageDownloader.Callback()
				{
					@Override
					public void downloadSuccesful(byte[] image)
					{
						// Reports success with null rather than image bytes; both arrays are
						// cached by now, so callers read the images through the getters.
						callback.downloadSuccesful(null);
					}

					@Override
					public void downloadFailed(String error)
					{
						callback.downloadFailed(error);
					}
				});
			}

			@Override
			public void downloadFailed(String error)
			{
				callback.downloadFailed(error);
			}
		});
	}
}
