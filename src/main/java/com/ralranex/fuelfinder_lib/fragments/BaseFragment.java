/*
 * Shared base for the app's fragments: on attach it keeps the host activity as a
 * FragmentInterface, through which subclasses call back into the activity. It also holds a title
 * and an AppSettings reference that subclasses must assign before the unit helpers work. The
 * dialog helpers replace whatever dialog is shown under the tag "dialog", so at most one is on
 * screen. onPause unregisters the shared broadcast receiver, and apiRecievedLoadOnBoardingLangTask
 * stores downloaded language lists in the settings on the UI thread.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;
import com.ralranex.fuelfinder_lib.domainobjects.Station;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
	
	/**
	 * Set in onAttach and used here without a null check, so helpers that reach it need the
	 * fragment attached.
	 */
	protected FragmentInterface mInterface;
	private String mFragmentTitle;
	/**
	 * Not assigned here; subclasses create it (BottomMenuFragment does so in onCreateView), and
	 * setUnits and getUnits throw until they do.
	 */
	protected AppSettings mAppSettings;
	
	/**
	 * Does nothing with what it receives; subclasses can replace it, and onPause unregisters
	 * whichever instance the field holds.
	 */
	protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
		
		}
		
	};
	
	public void setUnits(Constants.Units units){
		mAppSettings.setUnits(units);
	}
	
	protected Constants.Units getUnits(){
		return mAppSettings.getUnits();
	}
	
	public void setTitle(String title){
		mFragmentTitle = title;
	}
	
	public String getTitle(){
		return mFragmentTitle;
	}
	
	protected void showDialog(DialogBuilder.DialogType dialog){		
		// An incorrect-search dialog is dropped while the map is hidden; other types carry on.
		if(dialog == DialogBuilder.DialogType.INCORRECT_SEARCH && !mInterface.isMapVisible()){
			return;
		}
		FragmentManager fm = getFragmentManager();		
		// getFragmentManager returns null once the fragment is not added, and then no dialog is
		// shown.
		if(fm != null){
			FragmentTransaction ft = fm.beginTransaction();
			// Removing any dialog under the same tag in the same transaction keeps at most one on
			// screen.
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			// Putting the transaction on the back stack lets the back key undo it, dismissing the
			// dialog.
			ft.addToBackStack(null);
			DialogBuilder.newInstance(dialog).show(ft, "dialog");		
		}
	}
	
	/**
	 * Same replacement logic for a free-text message, but without the map-visibility or
	 * null-manager checks, so the fragment must be attached.
	 */
	protected void showDialog(String msg){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogBuilder.newInstance(msg).show(ft, "dialog");
	}
	
	/**
	 * True only when Integer.parseInt accepts the string: "42" and "-7" pass, while "4.2", "",
	 * null and out-of-range values such as "3000000000" fail with the caught exception.
	 */
	public static boolean isNumeric(String str)
	{
	  boolean result = false;
	  try
	  {
	    Integer.parseInt(str);
	    result = true;
	  }
	  catch (NumberFormatException e)
	  {
	  }
	  return result;
	}
	
	public void onPause(){
		super.onPause();
		
		// Stops local broadcasts from reaching mBroadcastReceiver while the fragment is paused;
		// getActivity must still be non-null here.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
		
	}
	
	/**
	 * No-op hook that subclasses override to reapply their displayed texts.
	 */
	public void updateCopy(){
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Every host activity must implement FragmentInterface; otherwise attaching throws a
			// ClassCastException that names the activity.
			mInterface = (FragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement BottomMenuInterface");
		}
	}
	/**
	 * Callbacks the host activity provides; fragments reach the activity only through these, via
	 * mInterface.
	 */
	public interface FragmentInterface {

		public void onToggleFilters(Boolean filtersOn);

		public boolean isMapVisible();

		public void onToggleList();

		public void onEnterDirectionsMode(GoogleDirections directionsObj);

		public void exitDirectionMode();

		public void onStationListSelected(Station station);

		public void notifyUpdate();

		/**
		 * Called with the Bounds returned by a geocoding lookup.
		 */
		public void moveCameraTo(Bounds bounds);

		public void moveToCurrentSelectedCountry();

		/**
		 * Callers pass View visibility constants, such as View.VISIBLE when a request starts and
		 * View.GONE when it ends.
		 */
		public void startProgress(int visibility);

		public void setStationDetailsOnTop();

		public void onTouchSearchBox();

		public void onCloseDrawers();

		public void accepted();

		public boolean bottomMenuNull();

		public void onShowMenus();

		public void onDirectionsSelected(GoogleDirections directions);

		public void refreshMessageCount();

		public void processPushIntent();

		public void openActionFromSaved(String string);

		public void onApplyFilters(FiltersListItem filtersListItem);

		public void updatePromotionsCount(int unSavedCount);

		public void markPushNotificationAsSaved(MessageListItem messageListItem);

		public void flurry(String tag);

		public void onSettingsSelected();

		public void setAskPushNotifications(boolean askNotifications);

		public boolean askPushNotifications();

		public void openMap();

		public void pullCopyFromFragment();

		public void refreshSettingsFragmentView();

		public void refreshFavorites();

		public void registerPushNotificationLanguageAndCountry();

		public void setActionBarTitle(String string);

		public void openCountry(Country country);

		public void openLanguage(Language language);

		public void openWebView(String url, String pageTitle);

		public void openTermsWebView(String url);

		public LatLng getOrigin();

		public String getActionBarTitle();

		public void destroyOnboard();

		public void clearAllFilters();

		public void resetFilters();

		public void onTouchSplash();

		public void refreshOnboard();

		public void newDirectionsValidated();

		public void changeTopMenuToLocation();

		public void changeTopMenuToGlobe();

		public void goToDirections(Station station);

		public void setLanguagesForPicker(
				ArrayList<Language> currentValidLanguageList);

		public void lockNavigationDrawer();

		public void openMessageHistory();

		public void clearFilterOverlay(boolean allFilterset);

		public void checkFiltersColor();

		public void setDownloadedFiltersList(
				ArrayList<FiltersListItem> downloadedFiltersList, boolean merge);

		public void swapToAndFrom();

		public void hideActionBar();

		public void openMenuSpecialCaseWorkAround();

		public void onFavoritesSelected(ArrayList<Station> favorites);

		public void loadTurnByTurn(int index);

		public void onTurnByTurnSelected(int index);


	}
	
	/**
	 * Stores the downloaded languages for countryId on the UI thread. Nothing happens once the
	 * fragment has lost its activity, or for a country that is no longer the chosen one. A null
	 * current list is treated as a timeout and shows a dialog.
	 */
	protected void apiRecievedLoadOnBoardingLangTask(final ArrayList<Language> result, final String compareTo, final int countryId) {
		if (getActivity() != null && countryId == mAppSettings.getCountryId()) {
			// The activity and country checks run when the result arrives; the Runnable itself
			// does not repeat them.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {	
					mAppSettings.putValidLanguageList(countryId, result);
					mAppSettings.getValidLanguageList().put(countryId, result);
					// A null current list, as opposed to an empty one, selects the timeout dialog.
					if (mAppSettings.getCurrentValidLanguageList() != null) {
						Logg.e("value, apiRecievedLoadOnBoardingLangTask(Intent intent), here;;;;; result!=null");
						// Integer.parseInt runs on each pass and throws NumberFormatException if
						// compareTo is not a whole number.
						if(compareTo!=null){
							for (Language lang : mAppSettings.getCurrentValidLanguageList()) {
								if (lang.getId() == Integer.parseInt(compareTo)) {
									break;
								}
							}
						}
					} else {
						Logg.e("connection timed out in apiRecievedOnBoardLangTask");
						showDialog(DialogBuilder.DialogType.CONNECTION_TIMED_OUT);
					}
				}
			});
		}
	}

}
