/*
 * Holds one message for a list: title, message text, action, an order string, a unique id, a
 * viewed flag and a long-press flag. Items sort by the order string: compareTo sorts ascending and
 * MessageComparatorAlphabet sorts descending, both as plain String comparisons. An item can move
 * through a Parcel, or be stored as a JSON string with writeJSONstring and read back with
 * createFromJSONString. The two forms carry different subsets of the fields.
 */
package com.ralranex.fuelfinder_lib.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a MessageListItem
 */
public class MessageListItem implements Comparable<MessageListItem>, Parcelable
{
	public static Comparator<MessageListItem> MessageComparatorAlphabet = new Comparator<MessageListItem>()
	{
		public int compare(MessageListItem st1, MessageListItem st2)
		{
			// Compares strings, not numbers: with orders "2" and "10", "2" comes first here,
			// because "2" is greater than "10" character by character.
			String go1 = st1.getOrder();
			String go2 = st2.getOrder();
			// descending order
			return go2.compareTo(go1);
		}
	};

	private String mTitle, mAction, mOrder, mMsg, mUniqueId;
	/**
	 * The long-press flag is kept only in memory. Neither the parcel nor the JSON form includes
	 * it, so a restored item has it false.
	 */
	private boolean mIsLongPressed, mHasBeenViewed;

	/**
	 * Constructor
	 */
	public MessageListItem()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param source
	 */
	public MessageListItem(Parcel source)
	{
		super();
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
		out.writeString(mTitle);
		out.writeString(mAction);
		out.writeString(mOrder);
		out.writeString(mMsg);
		out.writeString(mUniqueId);
		// The write order must match readFromParcel exactly, six values in all.
		out.writeInt(mHasBeenViewed ? 1 : 0);
	}

	public static final Parcelable.Creator<MessageListItem> CREATOR = new Parcelable.Creator<MessageListItem>()
	{

		@Override
		public MessageListItem createFromParcel(Parcel source)
		{
			return new MessageListItem(source);
		}

		@Override
		public MessageListItem[] newArray(int size)
		{
			return new MessageListItem[size];
		}

	};

	/**
	 * Restores the Object from a Parcel
	 * 
	 * @param in
	 */
	private void readFromParcel(Parcel in)
	{
		mTitle = in.readString();
		mAction = in.readString();
		mOrder = in.readString();
		mMsg = in.readString();
		mUniqueId = in.readString();
		mHasBeenViewed = in.readInt() != 0;
	}

	/**
	 * Sets the Title
	 * 
	 * @param title
	 */
	public void setTitle(String title)
	{
		mTitle = title;
	}

	/**
	 * Gets the Title
	 * 
	 * @return
	 */
	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * Sets the Msg
	 * 
	 * @param msg
	 */
	public void setMsg(String msg)
	{
		mMsg = msg;
	}

	/**
	 * Gets the Msg
	 * 
	 * @return
	 */
	public String getMsg()
	{
		return mMsg;
	}

	/**
	 * Sets the Action
	 * 
	 * @param action
	 */
	public void setAction(String action)
	{
		mAction = action;
	}

	/**
	 * Gets the Action
	 * 
	 * @return
	 */
	public String getAction()
	{
		return mAction;
	}

	/**
	 * Sets the value the list is ordered by
	 * 
	 * @param order
	 */
	public void setOrder(String order)
	{
		mOrder = order;
	}

	public String getOrder()
	{
		return mOrder;
	}

	public boolean hasBeenViewed()
	{
		return mHasBeenViewed;
	}

	public void setHasBeenViewed(boolean mHasBeenViewed)
	{
		this.mHasBeenViewed = mHasBeenViewed;
	}

	public String writeJSONstring()
	{
		String jsonAsString = null;
		JSONObject jsonObject = new JSONObject();
		try
		{
			// Uses the field names as JSON keys. mOrder is not written, so an item rebuilt by
			// createFromJSONString has a null order.
			jsonObject.put("mTitle", mTitle);
			jsonObject.put("mAction", mAction);
			jsonObject.put("mMsg", mMsg);
			jsonObject.put("mUniqueId", mUniqueId);
			jsonObject.put("mHasBeenViewed", mHasBeenViewed);

			jsonAsString = jsonObject.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonAsString;
	}

	public static MessageListItem createFromJSONString(String mJson)
	{
		MessageListItem item = new MessageListItem();
		try
		{
			JSONObject jsonObject = new JSONObject(mJson);
			// Missing keys become null or false. On a JSONException the item is still returned,
			// not null: the fields set before the failing key keep their values and the rest keep
			// their defaults.
			item.setTitle(jsonObject.has("mTitle") ? jsonObject.getString("mTitle") : null);
			item.setAction(jsonObject.has("mAction") ? jsonObject.getString("mAction") : null);
			item.setMsg(jsonObject.has("mMsg") ? jsonObject.getString("mMsg") : null);
			item.setUniqueId(jsonObject.has("mUniqueId") ? jsonObject.getString("mUniqueId") : null);
			item.setHasBeenViewed(jsonObject.has("mHasBeenViewed") ? jsonObject.getBoolean("mHasBeenViewed") : false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return item;
	}

	public String getUniqueId()
	{
		return mUniqueId;
	}

	public void setUniqueId(String mUniqueId)
	{
		this.mUniqueId = mUniqueId;
	}

	public boolean isLongPressed()
	{
		return mIsLongPressed;
	}

	public void setLongPressed(boolean isLongPressed)
	{
		this.mIsLongPressed = isLongPressed;
	}

	@Override
	public int compareTo(MessageListItem another)
	{
		String compareQuantity = another.getOrder();
		// Sorts in ascending String order, the reverse of MessageComparatorAlphabet; with orders
		// "10" and "2", "10" comes first.
		return this.getOrder().compareTo(compareQuantity);

	}

}
