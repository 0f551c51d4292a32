/*
 * Shows saved push notifications as a tappable list. loadMessages parses every entry of the
 * "push_notifications" shared preferences into a MessageListItem, and initializeAdapter puts those
 * items in a new adapter, sorts it and binds it to the ListView. Both run in onCreateView and
 * again in onResume, so the list is rebuilt from storage each time. A tap marks the item saved
 * through mInterface, cancels its system notification and opens its action if it has one. A long
 * press shows a delete control that removes the entry from storage and from the adapter.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class MessageHistoryFragment extends BaseFragment {

	private static final String LOG_TAG = "Message History";
	private ArrayList<MessageListItem> mMessages;
	private ListView mListView;
	private MessageArrayAdater mAdapter;


	private AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			Logg.e("onItemClickListener");

			// A tap that follows the long press which hid the delete control only clears the flag,
			// so the message is neither marked nor opened.
			if (mAdapter.getItem(position).isLongPressed()) {
				mAdapter.getItem(position).setLongPressed(false);
			} else {
				mInterface.markPushNotificationAsSaved(mAdapter.getItem(position));
				dismissNotification(mAdapter.getItem(position).getUniqueId());

				if (mAdapter.getItem(position).getAction() != null)
				{
					mInterface.openActionFromSaved(mAdapter.getItem(position).getAction());
				}

				// Redraws the rows so any change to the tapped item's state, such as its viewed
				// marker, is shown.
				mAdapter.notifyDataSetChanged();
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.messages_history_fragment, container, false);

		mAppSettings = AppSettings.newInstance(getActivity());

		mListView = (ListView)view.findViewById(R.id.list_messages);
		mListView.setOnItemClickListener(mAdapterClickedHandler);

		mListView.
		setOnItemLongClickListener(mOnLongClickListener);

		setTitle(Copy.getCopyString("8466"));
		mInterface.setActionBarTitle(Copy.getCopyString("8466"));

		loadMessages();

		initializeAdapter();

		return view;
	}


	/**
	 * Load the messages from the settings.
	 */
	private void loadMessages() {
		mMessages = new ArrayList<MessageListItem>();

		// Each key in this file is a notification id in seconds since the epoch, and each value is
		// the message JSON; DeleteOnClickListener removes keys from the same file.
		SharedPreferences settings = getActivity().getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
		Map<String, ?> keys = settings.getAll();
		ArrayList<String> returnedKeys = new ArrayList<String>();

		for (Map.Entry<String, ?> entry : keys.entrySet())
		{
			// A value that yields no message is skipped before it is used.
			MessageListItem message = MessageListItem.createFromJSONString(entry.getValue().toString());
			if (message == null) {
				continue;
			}
			message.setUniqueId(entry.getKey());

			// The key must parse as a long or Long.valueOf throws; for example, key 1500000000
			// becomes new Date(1500000000000L).
			Long time = Long.valueOf(entry.getKey()); //seconds from epoch.
			String title = new SimpleDateFormat("MMMM dd, yyyy").format(new Date(time * 1000L)); //java long in miliseconds
			message.setTitle(title);

			// The fields are fixed width with the largest unit first, so within one century
			// comparing these strings as text gives the same order as comparing the times.
			String order = new SimpleDateFormat("yyMMddHHmmss").format(new Date(time * 1000L)); //java long in miliseconds
			message.setOrder(order);

			mMessages.add(message);
		}

		return;
	}


	/**
	 * Initialize the adapter.
	 */
	private void initializeAdapter()
	{
		// A new adapter is built on every call, so the rebuild in onResume replaces the old rows
		// instead of adding duplicates.
		mAdapter = new MessageArrayAdater((ApplicationEntryActivity)getActivity());

		for (MessageListItem m : mMessages)
		{
			mAdapter.add(m);
		}

		// The overridden sort below ignores its argument, so this comparator is always the one
		// used.
		mAdapter.sort(MessageListItem.MessageComparatorAlphabet);

		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}


	/**
	 * The adapter.
	 */
	private class MessageArrayAdater extends ArrayAdapter<MessageListItem>
	{
		public MessageArrayAdater(ApplicationEntryActivity context)
		{
			super(context, R.layout.message_row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = new ViewHolder();

			if (convertView == null)
			{
				LayoutInflater inflater = MessageHistoryFragment.this.getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.message_row, parent, false);
				holder.pTextTitle = (TextView)convertView.findViewById(R.id.text_message_title);
				holder.pTextMessage = (TextView)convertView.findViewById(R.id.text_message_message);
				holder.pSelected = (ImageView)convertView.findViewById(R.id.image_selected);
				convertView.setTag(holder);
			}
			else
			{
				// A recycled row may still show the delete control from an earlier long press on
				// another position, so the control is hidden and its listener dropped before the
				// row is rebound.
				holder = (ViewHolder)convertView.getTag();
				convertView.findViewById(R.id.image_delete_message).setOnClickListener(null);
				convertView.findViewById(R.id.image_delete_message).setVisibility(View.GONE);
			}

			holder.pTextTitle.setText(getItem(position).getTitle());
			holder.pTextMessage.setText(getItem(position).getMsg());
			// INVISIBLE rather than GONE, so rows keep the same layout whether or not they have
			// been viewed.
			holder.pSelected.setVisibility( getItem(position).hasBeenViewed() ? View.INVISIBLE : View.VISIBLE);

			return convertView;
		}


		@Override
		public void sort(Comparator<? super MessageListItem> comparator)
		{
			// Any comparator passed in is ignored and the alphabet comparator is always applied.
			super.sort(MessageListItem.MessageComparatorAlphabet);
		}

		private class ViewHolder
		{
			private TextView pTextTitle;
			private TextView pTextMessage;
			private ImageView pSelected;
		}
	}


	@Override
	public void onResume()
	{
		Log.e("you are in the on resume", LOG_TAG);
		super.onResume();

		loadMessages();
		initializeAdapter();
	}


	@Override
	public void updateCopy() {
		if(getTitle()!=null){
			mInterface.setActionBarTitle(getTitle());
		}
	}


	@Override
	public void onStop() {
		super.onStop();
	}


	private void dismissNotification(String uniqueId) {
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// The stored key doubles as the notification id, so it must also fit in an int.
		int notId = Integer.valueOf(uniqueId);
		notificationManager.cancel(notId);
	}


	private AdapterView.OnItemLongClickListener mOnLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			Logg.e("long clicked");

			boolean eventWasConsumed = false;
			// The first long press on a row shows the control and consumes the event. A second
			// long press hides the control and returns false, so the click listener also fires.
			if (view.findViewById(R.id.image_delete_message).getVisibility() != View.VISIBLE) {
				view.findViewById(R.id.image_delete_message).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.text_delete)).setText(Copy.getCopyString("8470"));
				DeleteOnClickListener deleteListener = new DeleteOnClickListener();
				// The index is fixed when the control is shown, and the item is looked up again by
				// that index only when the control is tapped.
				deleteListener.setPosition(i);
				view.findViewById(R.id.image_delete_message).setOnClickListener(deleteListener);
				eventWasConsumed = true;
			} else {
				view.findViewById(R.id.image_delete_message).setVisibility(View.INVISIBLE);
				// Only this long press lets a click follow, which then must not open the message.
				mAdapter.getItem(i).setLongPressed(true);
			}
			return eventWasConsumed;
		}
	};



	private class DeleteOnClickListener implements View.OnClickListener {

		private int mPosition;

		@Override
		public void onClick(View view) {

			MessageListItem msg = mAdapter.getItem(getPosition());
			SharedPreferences settings = getActivity().getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
			// commit writes synchronously, so a later loadMessages will not bring the message
			// back.
			settings.edit().remove(msg.getUniqueId()).commit();
			mAdapter.remove(msg);
			mAdapter.notifyDataSetChanged();

		}

		public int getPosition() {
			return mPosition;
		}

		public void setPosition(int mPosition) {
			this.mPosition = mPosition;
		}
	}

}
