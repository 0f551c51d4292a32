/*
 * Drives the app's whole screen flow through one support FragmentManager. init puts a splash in
 * the content frame; onTouchSplash then moves on to the terms, the onboarding or openMap. openMap
 * installs the map, bottom bar, filters panel and left menu under fixed tags, which the getters
 * and removal loops below use to find them again. Screens opened from the map are added over it on
 * the back stack, so a back stack count of zero means the map is on top. Direction mode adds
 * turn-by-turn and FROM/TO fragments in their own frames and restores the remembered origin on
 * exit. Push registration and action lookups run on new threads, and their results are applied
 * back on the UI thread.
 */
package com.ralranex.fuelfinder_lib;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.domainobjects.Country;
import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;
import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.Language;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;
import com.ralranex.fuelfinder_lib.domainobjects.SharedPrefsConverter;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.fragments.BaseFragment;
import com.ralranex.fuelfinder_lib.fragments.BottomMenuFragment;
import com.ralranex.fuelfinder_lib.fragments.ChangeDirectionsFragment;
import com.ralranex.fuelfinder_lib.fragments.CountryLanguagePickerFragment;
import com.ralranex.fuelfinder_lib.fragments.DialogBuilder;
import com.ralranex.fuelfinder_lib.fragments.DirectionsListFragment;
import com.ralranex.fuelfinder_lib.fragments.FiltersFragment;
import com.ralranex.fuelfinder_lib.fragments.LeftMenuFragment;
import com.ralranex.fuelfinder_lib.fragments.MapFragment;
import com.ralranex.fuelfinder_lib.fragments.MessageHistoryFragment;
import com.ralranex.fuelfinder_lib.fragments.OnboardFragment;
import com.ralranex.fuelfinder_lib.fragments.SettingFragment;
import com.ralranex.fuelfinder_lib.fragments.SplashFragment;
import com.ralranex.fuelfinder_lib.fragments.StationDetailsFragment;
import com.ralranex.fuelfinder_lib.fragments.StationsListFragment;
import com.ralranex.fuelfinder_lib.fragments.TermsOfServiceFragment;
import com.ralranex.fuelfinder_lib.fragments.TurnByTurnFragment;
import com.ralranex.fuelfinder_lib.fragments.WebViewFragment;
import com.ralranex.fuelfinder_lib.interfaces.GetAddressCallback;
import com.ralranex.fuelfinder_lib.interfaces.RegisterCallback;
import com.ralranex.fuelfinder_lib.network.ApiBuilder;
import com.ralranex.fuelfinder_lib.network.ApiHandler;
import com.ralranex.fuelfinder_lib.network.GeoCodeInit;
import com.ralranex.fuelfinder_lib.network.NetworkHelper;
import com.ralranex.push.GcmIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's only activity: it starts the app (splash, terms, onboarding), then hosts the map with
 * its bottom bar, filters panel and left menu, and every screen opened from them.
 */
public class ApplicationEntryActivity extends BaseActivity implements BaseFragment.FragmentInterface,
		DialogBuilder.DialogInterface {

	/** True once the app is up, so that push messages may be processed. */
	public static volatile boolean mApplicationLoaded = false;

	/**
	 * Sender id handed to GoogleCloudMessaging.register inside the background registration thread.
	 */
	private static final String GCM_SENDER_ID = "fuel-finder";
	/**
	 * Used twice: as the version iso stored in mAppSettings and as the device type sent with the
	 * push registration.
	 */
	private static final String DEVICE_TYPE = "android";
	/**
	 * Key in the settings preferences file; askPushNotifications reads it with a default of true,
	 * so the user is asked until setAskPushNotifications stores false.
	 */
	private static final String ASK_PUSH_KEY = "ask_push_notifications";
	/**
	 * Name of the preferences file watched by mMessagesListener; a change to any key in it
	 * refreshes the left menu's message count.
	 */
	private static final String PUSH_NOTIFICATIONS = "push_notifications";
	/** The menu item of the promotions, by its copy id. */
	private static final String PROMOTIONS_CPID = "887";

	/**
	 * Tags are the only way fragments are found again here. addContent also uses the tag as the
	 * back stack name, which lets toggleList and onTurnByTurnSelected pop by name, so a screen
	 * added under another tag would be invisible to those lookups and pops.
	 */
	private static final String TAG_SPLASH = "splash";
	private static final String TAG_TERMS = "terms";
	private static final String TAG_ONBOARD = "onboard";
	private static final String TAG_MAP = "map";
	private static final String TAG_BOTTOM = "bottom";
	private static final String TAG_FILTERS = "filters";
	private static final String TAG_LEFT_MENU = "left_menu";
	private static final String TAG_PICKER = "picker";
	private static final String TAG_SETTINGS = "settings";
	private static final String TAG_WEB = "web";
	private static final String TAG_LIST = "list";
	private static final String TAG_DETAILS = "details";
	private static final String TAG_TURN_BY_TURN = "turn_by_turn";
	private static final String TAG_DIRECTIONS_LIST = "directions_list";
	private static final String TAG_FROM = "from";
	private static final String TAG_TO = "to";
	private static final String TAG_MESSAGES = "messages";

	/**
	 * Set in onCreate before anything else uses it; init locks the drawer closed and openMap
	 * unlocks it.
	 */
	private DrawerLayout mDrawerLayout;
	/** The menu's unread count follows each message saved, read or deleted. */
	private final SharedPreferences.OnSharedPreferenceChangeListener mMessagesListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				// Kept in a field so the listener stays reachable as long as the activity does,
				// because SharedPreferences holds registered listeners only weakly.
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// Fires for whichever key changed in the push preferences file;
					// refreshMessageCount itself does nothing while the left menu has no view.
					refreshMessageCount();
				}
			};
	/**
	 * Becomes true when the splash is left, so a second touch does nothing, and lets init restart
	 * a splash that was already left; init sets it back to false.
	 */
	private boolean mLeftSplash = false;
	/**
	 * Chooses the top menu item's title, icon and action: true means the selected country, false
	 * means the device's location.
	 */
	private boolean mTopMenuGlobe = true;
	/**
	 * Whether the normal stations list is on top; onToggleList flips on it, and it is cleared when
	 * the back stack empties or directions start.
	 */
	private boolean mListShown = false;
	/**
	 * Filters collected by setDownloadedFiltersList without duplicates (by equals); handed to the
	 * list fragments and deselected by clearAllFilters.
	 */
	private ArrayList<FiltersListItem> mDownloadedFilters = new ArrayList<FiltersListItem>();
	/** The map's origin before direction mode, which a typed FROM address overrides. */
	private LatLng mOriginBeforeDirections;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crashes restart the app through this handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHelper(getApplicationContext()));
		Logg.setDebugBuild(this);
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Registered here and unregistered in onDestroy, so the listener lives exactly as long as
		// the activity.
		getSharedPreferences(PUSH_NOTIFICATIONS, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mMessagesListener);

		mAppSettings = AppSettings.newInstance(getApplicationContext());
		// Runs before readDataFromSharedPreferences so the settings read next already sit under
		// the converted keys.
		convertOldSettings();
		mAppSettings.readDataFromSharedPreferences();
		// Version name and device type are set after the read, so stored values cannot overwrite
		// them.
		mAppSettings.setVersionName(versionName());
		mAppSettings.setVersionIso(DEVICE_TYPE);

		// Started with the application context and the geocode URL; onCreate does not wait for it.
		GeoCodeInit geoCodeInit = new GeoCodeInit();
		geoCodeInit.setContext(getApplicationContext());
		geoCodeInit.execute(getString(R.string.url_geocode));

		// On recreation the FragmentManager restores the fragments itself, and calling init would
		// replace them with a new splash.
		if (savedInstanceState == null) {
			init();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no change in the push file reaches a destroyed
		// activity's menu.
		getSharedPreferences(PUSH_NOTIFICATIONS, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mMessagesListener);
		super.onDestroy();
	}

	/** Settings kept by an older version, under the keys countryId and languageId, are carried over. */
	private void convertOldSettings() {
		SharedPreferences settings = getSharedPreferences(GFFConfig.SETTINGS_KEY, MODE_PRIVATE);
		// Both old keys must be present; with only one of them the settings are left as they are.
		if (settings.contains("countryId") && settings.contains("languageId")) {
			new SharedPrefsConverter(getApplicationContext()).convert();
		}
	}

	/**
	 * Any failure to read the package info yields an empty version name instead of an exception.
	 */
	private String versionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because processPushIntent reads getIntent; before the app is
		// loaded the new intent is only stored, with its extras intact.
		setIntent(intent);
		if (mApplicationLoaded) {
			processPushIntent();
		}
	}

	/**
	 * Starts the app from its splash screen, unless a splash is already at work; after a crash the
	 * APP_CRASH dialog follows once the splash has pulled the copy.
	 */
	@Override
	public void init() {
		// mHasCalledInit is set before the guard, so it is true even when init returns early.
		mHasCalledInit = true;
		FragmentManager fm = getSupportFragmentManager();
		// A splash already in the content frame that has not been left means start-up is under
		// way, and a second init would restart it.
		if (!mLeftSplash && fm.findFragmentById(R.id.content_frame) instanceof SplashFragment) {
			return;
		}
		mLeftSplash = false;
		// Clearing the whole back stack first ensures no screen added over the map survives
		// underneath the new splash.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = fm.beginTransaction();
		// The side frames are emptied by tag; the map goes too, because the content frame is
		// replaced by the splash below.
		for (String tag : new String[] {TAG_BOTTOM, TAG_FILTERS, TAG_LEFT_MENU, TAG_TURN_BY_TURN, TAG_FROM, TAG_TO}) {
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment != null) {
				ft.remove(fragment);
			}
		}
		ft.replace(R.id.content_frame, new SplashFragment(), TAG_SPLASH);
		ft.commit();
		// Action bar and drawer stay hidden and locked until openMap shows and unlocks them.
		hideActionBar();
		lockNavigationDrawer();
	}

	// ====================================================================
	// ============================START-UP================================
	// ====================================================================

	@Override
	public void pullCopyFromFragment() {
		// When pullCopy returns false, updateCopy runs here directly, so the splash still receives
		// copyIsPulled and start-up is not left waiting.
		if (!pullCopy()) {
			updateCopy();
		}
	}

	/** New copy reaches every fragment shown; the splash learns that its chain is done. */
	@Override
	public void updateCopy() {
		// instanceof is false for null, so null slots in the fragment list are skipped. The splash
		// is told only while added, and other BaseFragments only once they have a view.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SplashFragment && fragment.isAdded()) {
				((SplashFragment) fragment).copyIsPulled();
			} else if (fragment instanceof BaseFragment && fragment.getView() != null) {
				((BaseFragment) fragment).updateCopy();
			}
		}
		// The extra is removed before the dialog is shown, so the APP_CRASH dialog appears once
		// even if updateCopy runs again.
		if (getIntent().getBooleanExtra("appCrash", false)) {
			getIntent().removeExtra("appCrash");
			showDialog(DialogBuilder.DialogType.APP_CRASH);
		}
	}

	/** The splash is left once, to the terms, the onboarding or the map. */
	@Override
	public void onTouchSplash() {
		// Returns when the splash was already left or no splash exists, so a late touch cannot
		// open a second terms, onboarding or map screen.
		if (mLeftSplash || getSupportFragmentManager().findFragmentByTag(TAG_SPLASH) == null) {
			return;
		}
		mLeftSplash = true;
		SharedPreferences settings = getSharedPreferences(GFFConfig.SETTINGS_KEY, MODE_PRIVATE);
		// The terms flag is read straight from the settings file with a default of false; terms
		// come first, then onboarding if not onboarded, else the map.
		if (!settings.getBoolean("termsOfService", false)) {
			replaceContent(new TermsOfServiceFragment(), TAG_TERMS);
		} else if (!mAppSettings.isOnboarded()) {
			replaceContent(new OnboardFragment(), TAG_ONBOARD);
		} else {
			openMap();
		}
	}

	@Override
	public void accepted() {
		// After accepting the terms the onboarding follows whatever isOnboarded reports.
		mAppSettings.setTermsOfService(true);
		replaceContent(new OnboardFragment(), TAG_ONBOARD);
	}

	@Override
	public void openCountry(Country country) {
		// A null country gives the picker a null guess instead of failing.
		openPicker(CountryLanguagePickerFragment.CountryLanguage.COUNTRY, country != null ? country.getTitle() : null);
	}

	@Override
	public void openLanguage(Language language) {
		openPicker(CountryLanguagePickerFragment.CountryLanguage.LANGUAGE, language != null ? language.getTitle() : null);
	}

	/**
	 * The picker is added on the back stack over the current content, so back returns to the
	 * screen that opened it.
	 */
	private void openPicker(CountryLanguagePickerFragment.CountryLanguage type, String guess) {
		CountryLanguagePickerFragment picker = new CountryLanguagePickerFragment();
		picker.setCountryLanguage(type);
		picker.setGuess(guess);
		addContent(picker, TAG_PICKER);
	}

	@Override
	public void refreshOnboard() {
		// Skipped when the onboarding is gone or has no view yet, since refreshView needs its
		// view.
		OnboardFragment onboard = (OnboardFragment) getSupportFragmentManager().findFragmentByTag(TAG_ONBOARD);
		if (onboard != null && onboard.getView() != null) {
			onboard.refreshView();
		}
	}

	@Override
	public void refreshSettingsFragmentView() {
		SettingFragment settings = (SettingFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS);
		if (settings != null && settings.getView() != null) {
			settings.refreshView();
		}
	}

	@Override
	public void setLanguagesForPicker(ArrayList<Language> currentValidLanguageList) {
		// The list is stored under the current country id, so it belongs to whichever country is
		// selected at the time of the call.
		mAppSettings.putValidLanguageList(mAppSettings.getCountryId(), currentValidLanguageList);
	}

	/** The map, with its bottom bar, filters panel and left menu. */
	@Override
	public void openMap() {
		FragmentManager fm = getSupportFragmentManager();
		// Clearing the back stack first leaves the map at the bottom of an empty stack, which
		// isMapVisible and onBackPressed count on.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, new MapFragment(), TAG_MAP);
		ft.replace(R.id.bottom_menu_frame, new BottomMenuFragment(), TAG_BOTTOM);
		ft.replace(R.id.filters_frame, new FiltersFragment(), TAG_FILTERS);
		ft.replace(R.id.left_menu_frame, new LeftMenuFragment(), TAG_LEFT_MENU);
		ft.commit();
		// Runs the transaction at once so startAtLastLocation, a few lines down, finds the new map
		// and bottom menu by tag instead of null.
		fm.executePendingTransactions();
		// The filters panel starts hidden; onToggleFilters shows it.
		findViewById(R.id.filters_frame).setVisibility(View.GONE);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		setActionBarTitle(getString(R.string.app_name));
		showActionBar();
		startAtLastLocation();
		// Set last, once the map is installed, so onNewIntent processes push intents only from
		// here on.
		mApplicationLoaded = true;
	}

	/** The map opens on the device's last known location, or else on the selected country. */
	private void startAtLastLocation() {
		// With no known fix the map moves to the selected country instead.
		LatLng origin = lastKnownLocation();
		if (origin == null) {
			moveToCurrentSelectedCountry();
			return;
		}
		getMap().overRideOrigin(origin);
		// The bottom menu resolves the address of the device's position.
		getBottomMenu().getAddress(origin);
		// A box of 0.03 degrees on each side of the fix: an origin at 51.50, -0.12 gives SW 51.47,
		// -0.15 and NE 51.53, -0.09, centred on the origin.
		double small = 0.03;
		Bounds bounds = new Bounds();
		bounds.setSWbounds(new LatLng(origin.latitude - small, origin.longitude - small));
		bounds.setNEbounds(new LatLng(origin.latitude + small, origin.longitude + small));
		bounds.setCenter(origin);
		moveCameraTo(bounds);
	}

	private LatLng lastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Looks at enabled providers only and keeps the newest fix by getTime: a GPS fix at
			// 1000 ms and a network fix at 2000 ms give the network fix.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		// Null when no enabled provider has a fix.
		return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
	}

	@Override
	public void destroyOnboard() {
		FragmentManager fm = getSupportFragmentManager();
		for (String tag : new String[] {TAG_ONBOARD, TAG_TERMS, TAG_SPLASH}) {
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment != null && fragment.isAdded()) {
				// Each screen leaves in its own transaction; commitAllowingStateLoss lets this run
				// even after the state has been saved, where commit would throw.
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		}
	}

	// ====================================================================
	// ============================SCREENS=================================
	// ====================================================================

	private void replaceContent(Fragment fragment, String tag) {
		// Not added to the back stack, so back never returns to an earlier start-up screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
	}

	private void addContent(Fragment fragment, String tag) {
		// The tag doubles as the back stack name, and the new screen sits on top of the map rather
		// than replacing it.
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag).addToBackStack(tag)
				.commit();
	}

	private MapFragment getMap() {
		// Null before openMap and after init has replaced the map, so callers test for null.
		return (MapFragment) getSupportFragmentManager().findFragmentByTag(TAG_MAP);
	}

	private BottomMenuFragment getBottomMenu() {
		return (BottomMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_BOTTOM);
	}

	private FiltersFragment getFilters() {
		return (FiltersFragment) getSupportFragmentManager().findFragmentByTag(TAG_FILTERS);
	}

	private LeftMenuFragment getLeftMenu() {
		return (LeftMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_LEFT_MENU);
	}

	/**
	 * Paired with onShowMenus, which puts the bottom bar or directions bar back once the back
	 * stack is empty again.
	 */
	private void hideMenus() {
		findViewById(R.id.bottom_menu_frame).setVisibility(View.GONE);
		closeFilters();
	}

	@Override
	public void onShowMenus() {
		if (getMap() != null) {
			// In direction mode the directions bar replaces the bottom bar; otherwise the reverse.
			// Nothing changes without a map.
			findViewById(R.id.bottom_menu_frame).setVisibility(
					getMap().isDirectionMode() ? View.GONE : View.VISIBLE);
			findViewById(R.id.directions_bar).setVisibility(getMap().isDirectionMode() ? View.VISIBLE : View.GONE);
			showActionBar();
		}
	}

	@Override
	public void onSettingsSelected() {
		// The drawer is closed and the menus hidden before the settings are added; back to an
		// empty stack shows the menus again.
		onCloseDrawers();
		hideMenus();
		addContent(new SettingFragment(), TAG_SETTINGS);
	}

	@Override
	public void openWebView(String url, String pageTitle) {
		onCloseDrawers();
		hideMenus();
		WebViewFragment web = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", pageTitle);
		// The country title goes along when one is selected, else null.
		args.putString("country", mAppSettings.getCountry() != null ? mAppSettings.getCountry().getTitle() : null);
		web.setArguments(args);
		addContent(web, TAG_WEB);
	}

	@Override
	public void openTermsWebView(String url) {
		// Unlike openWebView, the drawer and menus are left alone and neither title nor country is
		// passed, only the two flags.
		WebViewFragment web = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("ignoreBase", true);
		args.putBoolean("from_tos_or_eula", true);
		web.setArguments(args);
		addContent(web, TAG_WEB);
	}

	@Override
	public void openMessageHistory() {
		onCloseDrawers();
		hideMenus();
		addContent(new MessageHistoryFragment(), TAG_MESSAGES);
	}

	@Override
	public void setActionBarTitle(String string) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(string);
		}
	}

	@Override
	public String getActionBarTitle() {
		ActionBar actionBar = getActionBar();
		// Null when there is no action bar or it has no title.
		return actionBar != null && actionBar.getTitle() != null ? actionBar.getTitle().toString() : null;
	}

	@Override
	public void hideActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	private void showActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}

	@Override
	public void lockNavigationDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void onCloseDrawers() {
		mDrawerLayout.closeDrawers();
	}

	/** The top menu appears once the splash is gone. */
	@Override
	public void openMenuSpecialCaseWorkAround() {
		// Invalidating makes onCreateOptionsMenu run again, which adds its item only once the map
		// exists.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void changeTopMenuToLocation() {
		// The item switches to "my location", moving the map to the device's last fix.
		mTopMenuGlobe = false;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void changeTopMenuToGlobe() {
		mTopMenuGlobe = true;
		supportInvalidateOptionsMenu();
	}

	/** On the map, the top menu's one item moves it to the selected country (globe) or to the device's location. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu while there is no map, as during start-up.
		if (getMap() == null) {
			return false;
		}
		// The menu is rebuilt on each invalidation, so it holds this one item; its id is the one
		// onOptionsItemSelected checks.
		MenuItem item = menu.add(Menu.NONE, R.id.top_menu, Menu.NONE,
				mTopMenuGlobe ? mAppSettings.getCountry().getTitle() : getString(R.string.my_location));
		item.setIcon(mTopMenuGlobe ? R.drawable.ic_globe : R.drawable.ic_circle_current);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.top_menu) {
			return super.onOptionsItemSelected(item);
		}
		// Selecting the item does not flip mTopMenuGlobe; only changeTopMenuToLocation and
		// changeTopMenuToGlobe change it.
		if (mTopMenuGlobe) {
			moveToCurrentSelectedCountry();
		} else {
			startAtLastLocation();
		}
		return true;
	}

	/**
	 * Back closes the screen on top, and the map shows the app's name again; on the map
	 * BaseActivity asks for a second press.
	 */
	@Override
	public void onBackPressed() {
		// Checks run in order, so the first case that applies wins: open drawer, then open
		// filters, then direction mode with nothing stacked, then the default back.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			onCloseDrawers();
			return;
		}
		FiltersFragment filters = getFilters();
		if (filters != null && filters.isOpen()) {
			closeFilters();
			return;
		}
		MapFragment map = getMap();
		// Direction mode is left by back only when the map itself is on top; with a screen above
		// it, back pops that screen first.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && map != null && map.isDirectionMode()) {
			exitDirectionMode();
			return;
		}
		super.onBackPressed();
		// When the pop empties the stack the map is on top again, so the list flag and list icon
		// are reset; e.g. back from the stations list restores the list icon.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			mListShown = false;
			if (getBottomMenu() != null && getBottomMenu().getView() != null) {
				getBottomMenu().switchFromMapToListIcon();
			}
			setActionBarTitle(getString(R.string.app_name));
			onShowMenus();
		}
	}

	// ====================================================================
	// ============================SETTINGS================================
	// ====================================================================

	@Override
	public void resetFilters() {
		FiltersFragment filters = getFilters();
		if (filters != null) {
			filters.resetFilters();
		}
	}

	@Override
	public void moveToCurrentSelectedCountry() {
		// Needs both a bottom menu and a selected country; otherwise the map stays where it is.
		BottomMenuFragment bottom = getBottomMenu();
		if (bottom != null && mAppSettings.getCountry() != null) {
			bottom.getAddress(mAppSettings.getCountry().getTitle(), true);
		}
	}

	// ====================================================================
	// ============================MAP=====================================
	// ====================================================================

	@Override
	public boolean isMapVisible() {
		MapFragment map = getMap();
		// The map counts as visible only with nothing stacked on top of it.
		return map != null && map.isVisible() && getSupportFragmentManager().getBackStackEntryCount() == 0;
	}

	@Override
	public boolean bottomMenuNull() {
		return getBottomMenu() == null;
	}

	@Override
	public LatLng getOrigin() {
		MapFragment map = getMap();
		// The map's origin first, then the device's newest fix, and null when neither exists.
		return map != null && map.getOrigin() != null ? map.getOrigin() : lastKnownLocation();
	}

	@Override
	public void moveCameraTo(Bounds bounds) {
		MapFragment map = getMap();
		if (map != null) {
			map.moveCamera(bounds);
		}
	}

	@Override
	public void startProgress(int visibility) {
		MapFragment map = getMap();
		if (map != null) {
			map.startProgress(visibility);
		}
	}

	@Override
	public void onTouchSearchBox() {
		// Touching the search box closes the filters panel so it does not cover the results.
		closeFilters();
	}

	@Override
	public void jumpToNearestStation() {
		MapFragment map = getMap();
		if (map != null) {
			map.getNearestStation();
		}
	}

	@Override
	public void onToggleFilters(Boolean filtersOn) {
		FiltersFragment filters = getFilters();
		if (filters == null) {
			return;
		}
		// An open panel closes whatever filtersOn says; a closed panel opens and reloads only when
		// filtersOn is true, else nothing happens.
		if (filters.isOpen()) {
			closeFilters();
		} else if (filtersOn) {
			findViewById(R.id.filters_frame).setVisibility(View.VISIBLE);
			filters.setIsOpen(true);
			filters.reloadFilters();
		}
	}

	private void closeFilters() {
		FiltersFragment filters = getFilters();
		if (filters != null) {
			filters.setIsOpen(false);
		}
		// The frame is hidden even when there is no filters fragment.
		findViewById(R.id.filters_frame).setVisibility(View.GONE);
	}

	@Override
	public void setDownloadedFiltersList(ArrayList<FiltersListItem> downloadedFiltersList, boolean merge) {
		// merge false starts a new list: existing [A, B] with a download [B, C] gives [B, C],
		// while merge true gives [A, B, C].
		if (!merge) {
			mDownloadedFilters = new ArrayList<FiltersListItem>();
		}
		for (FiltersListItem item : downloadedFiltersList) {
			// contains is checked against the growing list, so a duplicate within the same
			// download is also kept once.
			if (!mDownloadedFilters.contains(item)) {
				mDownloadedFilters.add(item);
			}
		}
	}

	/** A tapped filter joins or leaves the map's selected filters, and the markers follow. */
	@Override
	public void onApplyFilters(FiltersListItem filtersListItem) {
		MapFragment map = getMap();
		if (map == null) {
			return;
		}
		// The map's own list is changed in place when it has one; otherwise a new one is made and
		// set.
		ArrayList<FiltersListItem> selected = map.getFilters() != null ? map.getFilters()
				: new ArrayList<FiltersListItem>();
		// Removing first keeps each filter in the list at most once: with [A, B], tapping B
		// selected gives [A, B] and tapping B deselected gives [A].
		selected.remove(filtersListItem);
		if (filtersListItem.isSelected()) {
			selected.add(filtersListItem);
		}
		map.setFilters(selected);
		// Markers are refiltered only once stations have been loaded.
		if (map.getStations() != null) {
			map.filterMarkers();
		}
	}

	@Override
	public void clearAllFilters() {
		// Downloaded items are deselected so the filters panel and the lists show none selected.
		for (FiltersListItem item : mDownloadedFilters) {
			item.setSelected(false);
		}
		MapFragment map = getMap();
		if (map != null) {
			map.setFilters(new ArrayList<FiltersListItem>());
			if (map.getStations() != null) {
				map.filterMarkers();
			}
		}
		// True tells the bottom menu that the whole filter set was cleared.
		clearFilterOverlay(true);
	}

	@Override
	public void clearFilterOverlay(boolean allFilterset) {
		BottomMenuFragment bottom = getBottomMenu();
		if (bottom != null && bottom.getView() != null) {
			bottom.clearFilterOverlay(allFilterset);
		}
	}

	@Override
	public void checkFiltersColor() {
		FiltersFragment filters = getFilters();
		if (filters != null) {
			filters.checkFiltersColor();
		}
	}

	@Override
	public void onToggleList() {
		toggleList(!mListShown);
	}

	/** Shows the map's stations as a list, or goes back to the map. */
	@Override
	public void toggleList(boolean tof) {
		MapFragment map = getMap();
		if (map == null) {
			return;
		}
		// Stations with an id above zero only: ids 12, 0 and 7 give a list of 12 and 7. An empty
		// result shows NO_STATIONS and leaves mListShown unchanged.
		if (tof) {
			ArrayList<Station> stations = new ArrayList<Station>();
			if (map.getStations() != null) {
				for (Station station : map.getStations()) {
					if (station.getId() > 0) {
						stations.add(station);
					}
				}
			}
			if (stations.isEmpty()) {
				showDialog(DialogBuilder.DialogType.NO_STATIONS);
				return;
			}
			closeFilters();
			StationsListFragment list = new StationsListFragment();
			list.setStations(stations);
			list.setOrigin(getOrigin());
			list.setFiltersListItems(mDownloadedFilters);
			list.setListNormal();
			addContent(list, TAG_LIST);
			mListShown = true;
			getBottomMenu().switchFromListToMapIcon();
		} else {
			// Popping by name and inclusively removes the list and anything added above it, such
			// as station details.
			getSupportFragmentManager().popBackStack(TAG_LIST, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mListShown = false;
			if (getBottomMenu() != null && getBottomMenu().getView() != null) {
				getBottomMenu().switchFromMapToListIcon();
			}
		}
	}

	@Override
	public void onFavoritesSelected(ArrayList<Station> favorites) {
		onCloseDrawers();
		// Null and empty favorites both show NO_STATIONS_FAVORITED, with no list opened.
		if (favorites == null || favorites.isEmpty()) {
			showDialog(DialogBuilder.DialogType.NO_STATIONS_FAVORITED);
			return;
		}
		hideMenus();
		StationsListFragment list = new StationsListFragment();
		list.setStations(favorites);
		list.setOrigin(getOrigin());
		list.setFiltersListItems(mDownloadedFilters);
		// The favorites list is added without touching mListShown or the bottom menu's list icon.
		list.setFavorite();
		addContent(list, TAG_LIST);
	}

	@Override
	public void onStationListSelected(Station station) {
		closeFilters();
		StationsListFragment list = (StationsListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST);
		if (list != null) {
			// The list is told that details come next before the details screen is added over it.
			list.setNextFragment(StationsListFragment.NextFragment.DETAILS);
		}
		StationDetailsFragment details = new StationDetailsFragment();
		details.setStation(station);
		addContent(details, TAG_DETAILS);
	}

	@Override
	public void setStationDetailsOnTop() {
		// The bottom bar is hidden only while a details screen exists.
		if (getSupportFragmentManager().findFragmentByTag(TAG_DETAILS) != null) {
			findViewById(R.id.bottom_menu_frame).setVisibility(View.GONE);
		}
	}

	@Override
	public void notifyUpdate() {
		StationsListFragment list = (StationsListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST);
		if (list != null) {
			list.notifyUpdate();
		}
	}

	@Override
	public void refreshFavorites() {
		LeftMenuFragment menu = getLeftMenu();
		if (menu != null) {
			menu.refreshFavorites();
		}
	}

	// ====================================================================
	// ============================DIRECTIONS==============================
	// ====================================================================

	@Override
	public void goToDirections(Station station) {
		FragmentManager fm = getSupportFragmentManager();
		// Clearing the back stack removes any list or details screen so the route shows on the map
		// itself.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mListShown = false;
		MapFragment map = getMap();
		if (map != null) {
			map.captureViewPort();
			// Remembered before the route is added, so exitDirectionMode can give the map back
			// this origin.
			mOriginBeforeDirections = map.getOrigin();
			map.addDirectionsToMap(station);
		}
	}

	/**
	 * The turn-by-turn bar and the FROM and TO fields take the bottom bar's place; the fields show
	 * the route's ends as hints, to be typed over.
	 */
	@Override
	public void onEnterDirectionsMode(GoogleDirections directionsObj) {
		hideMenus();
		FragmentManager fm = getSupportFragmentManager();
		// Existing fragments are found by tag and reused, so entering direction mode again does
		// not stack duplicates.
		TurnByTurnFragment turnByTurn = (TurnByTurnFragment) fm.findFragmentByTag(TAG_TURN_BY_TURN);
		ChangeDirectionsFragment from = (ChangeDirectionsFragment) fm.findFragmentByTag(TAG_FROM);
		ChangeDirectionsFragment to = (ChangeDirectionsFragment) fm.findFragmentByTag(TAG_TO);
		FragmentTransaction ft = fm.beginTransaction();
		if (turnByTurn == null) {
			turnByTurn = new TurnByTurnFragment();
			ft.add(R.id.turn_by_turn_frame, turnByTurn, TAG_TURN_BY_TURN);
		}
		if (from == null) {
			from = new ChangeDirectionsFragment(ChangeDirectionsFragment.Type.FROM);
			// On creation FROM starts with a single space as its address and TO with the route's
			// end address; reused fragments keep what they hold.
			from.setLocationAddress(" ");
			ft.add(R.id.change_from_frame, from, TAG_FROM);
		}
		if (to == null) {
			to = new ChangeDirectionsFragment(ChangeDirectionsFragment.Type.TO);
			to.setLocationAddress(directionsObj.getEndAddress());
			ft.add(R.id.change_to_frame, to, TAG_TO);
		}
		ft.commit();
		// The fragments must be attached before they receive directions, step 0 and hints below.
		fm.executePendingTransactions();
		findViewById(R.id.directions_bar).setVisibility(View.VISIBLE);
		turnByTurn.setGoogleDirections(directionsObj);
		// Starts the turn-by-turn bar at step index 0.
		turnByTurn.loadTurnByTurn(0);
		to.setHint(directionsObj.getEndAddress());
		showStartAddress(from, turnByTurn);
	}

	/** The FROM field shows the address of the route's start, geocoded from the origin. */
	private void showStartAddress(final ChangeDirectionsFragment from, final TurnByTurnFragment turnByTurn) {
		// Without an origin the FROM hint stays empty.
		LatLng origin = getOrigin();
		if (origin == null) {
			return;
		}
		// The origin is sent as "lat,lng": 51.5, -0.12 becomes "51.5,-0.12". On success with an
		// address both the turn-by-turn start and the FROM hint get it; a failure leaves them
		// unchanged.
		ApiHandler.getAddress(getString(R.string.url_geocode), origin.latitude + "," + origin.longitude, this,
				new GetAddressCallback() {
					@Override
					public void success(Bounds bounds) {
						if (bounds != null && bounds.getAddress() != null) {
							turnByTurn.setStartAddress(bounds.getAddress());
							from.setHint(bounds.getAddress());
						}
					}

					@Override
					public void fail() {
					}
				});
	}

	@Override
	public void loadTurnByTurn(int index) {
		MapFragment map = getMap();
		if (map != null) {
			map.loadTurnByTurn(index);
		}
	}

	@Override
	public void onDirectionsSelected(GoogleDirections directions) {
		DirectionsListFragment list = new DirectionsListFragment();
		list.setDirections(directions);
		// The directions bar is hidden while the full list is on top; onTurnByTurnSelected pops
		// the list and onShowMenus brings the bar back.
		findViewById(R.id.directions_bar).setVisibility(View.GONE);
		addContent(list, TAG_DIRECTIONS_LIST);
	}

	@Override
	public void onTurnByTurnSelected(int index) {
		// Popped immediately so the list is gone before onShowMenus checks the map's mode.
		getSupportFragmentManager().popBackStackImmediate(TAG_DIRECTIONS_LIST,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		onShowMenus();
		TurnByTurnFragment turnByTurn = (TurnByTurnFragment) getSupportFragmentManager()
				.findFragmentByTag(TAG_TURN_BY_TURN);
		if (turnByTurn != null) {
			turnByTurn.loadTurnByTurn(index);
		}
	}

	/**
	 * Once both ends are validated, the route between them is asked for again; an end not yet
	 * validated is validated first.
	 */
	@Override
	public void newDirectionsValidated() {
		ChangeDirectionsFragment from = (ChangeDirectionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FROM);
		ChangeDirectionsFragment to = (ChangeDirectionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_TO);
		MapFragment map = getMap();
		// The progress indicator is hidden before any return, so no path leaves it spinning.
		startProgress(View.GONE);
		if (map == null || from == null || to == null) {
			return;
		}
		// Validates the end not yet validated and returns; with both unvalidated FROM goes first,
		// with FROM validated TO goes.
		if (!from.isHasBeenValidate() || !to.isHasBeenValidate()) {
			(from.isHasBeenValidate() ? to : from).requestValidation();
			return;
		}
		Bounds start = from.getValidatedBounds();
		Bounds end = to.getValidatedBounds();
		// A validated end without a centre shows INCORRECT_SEARCH and no route is requested.
		if (start.getCenter() == null || end.getCenter() == null) {
			showDialog(DialogBuilder.DialogType.INCORRECT_SEARCH);
			return;
		}
		// The TO end becomes a bare Station with its centre and address, the form
		// addDirectionsToMap takes.
		Station destination = new Station();
		destination.setLatitude(end.getCenter().latitude);
		destination.setLongitude(end.getCenter().longitude);
		destination.setAddress(end.getAddress());
		// The origin is set to the FROM centre before the route is requested, so the route starts
		// there.
		map.overRideOrigin(start.getCenter());
		map.addDirectionsToMap(destination);
	}

	/** FROM and TO trade places; the TO field then validates the change. */
	@Override
	public void swapToAndFrom() {
		ChangeDirectionsFragment from = (ChangeDirectionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FROM);
		ChangeDirectionsFragment to = (ChangeDirectionsFragment) getSupportFragmentManager().findFragmentByTag(TAG_TO);
		if (from == null || to == null) {
			return;
		}
		// An empty text falls back to the hint: FROM text "" with hint "Main St" and TO text
		// "Depot" give FROM hint "Depot", TO hint "Main St", both texts cleared.
		CharSequence fromAddress = from.getText().isEmpty() ? from.getHint() : from.getText();
		CharSequence toAddress = to.getText().isEmpty() ? to.getHint() : to.getText();
		from.setLocationAddress("");
		to.setLocationAddress("");
		from.setHint(toAddress);
		to.setHint(fromAddress);
	}

	@Override
	public void exitDirectionMode() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removes the turn-by-turn bar and both fields in one transaction; the bottom bar returns
		// through onShowMenus.
		for (String tag : new String[] {TAG_TURN_BY_TURN, TAG_FROM, TAG_TO}) {
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment != null) {
				ft.remove(fragment);
			}
		}
		ft.commit();
		// Executed at once so the fragments are gone before the bar is hidden and the menus are
		// shown again.
		fm.executePendingTransactions();
		findViewById(R.id.directions_bar).setVisibility(View.GONE);
		MapFragment map = getMap();
		if (map != null) {
			map.exitDirectionMode();
			// Restores the origin remembered by goToDirections, which is null if the map had none
			// then.
			map.overRideOrigin(mOriginBeforeDirections);
		}
		onShowMenus();
	}

	// ====================================================================
	// ============================PUSH====================================
	// ====================================================================

	@Override
	public boolean askPushNotifications() {
		// Defaults to true, so the user is asked until told otherwise.
		return getSharedPreferences(GFFConfig.SETTINGS_KEY, MODE_PRIVATE).getBoolean(ASK_PUSH_KEY, true);
	}

	@Override
	public void setAskPushNotifications(boolean askNotifications) {
		// commit writes synchronously, so the next read sees the new value.
		getSharedPreferences(GFFConfig.SETTINGS_KEY, MODE_PRIVATE).edit().putBoolean(ASK_PUSH_KEY, askNotifications)
				.commit();
	}

	@Override
	public void enablePushNotifications() {
		// The setting is saved before registering; registration itself checks isPushEnabled.
		mAppSettings.setPushEnabled(Constants.OnOff.ON);
		mAppSettings.writeDataToSharedPreferences();
		registerPushNotificationLanguageAndCountry();
	}

	@Override
	public void disablePushNotifications() {
		mAppSettings.setPushEnabled(Constants.OnOff.OFF);
		mAppSettings.writeDataToSharedPreferences();
	}

	/** Registers this device, its language and its country with the push CMS while push is on. */
	@Override
	public void registerPushNotificationLanguageAndCountry() {
		// Nothing is registered while push is off or no country is selected, since the server URL
		// comes from the country's iso.
		if (!mAppSettings.isPushEnabled() || mAppSettings.getCountry() == null) {
			return;
		}
		// The values are read on the UI thread before the thread starts, so the thread does not
		// read mAppSettings.
		final Context context = getApplicationContext();
		final int languageId = mAppSettings.getLanguageId();
		final String server = Constants.getUrl(mAppSettings.getCountry().getIso());
		final int countryId = mAppSettings.getCountryId();
		// Each call starts a new thread, since GCM registration and the network call block.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String registrationId;
				try {
					registrationId = GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
				} catch (RuntimeException e) {
					Logg.e("GCM registration failed: " + e);
					return;
				}
				// The country id is set on NetworkHelper before the register call is made.
				NetworkHelper.setCountryId(String.valueOf(countryId));
				ApiHandler.register(server, registrationId, languageId, DEVICE_TYPE, new RegisterCallback() {
					@Override
					public void success() {
						// Success and failure are only logged; nothing retries.
						Logg.e("push registration done");
					}

					@Override
					public void fail() {
						Logg.e("push registration failed");
					}
				});
			}
		}).start();
	}

	@Override
	public void refreshMessageCount() {
		LeftMenuFragment menu = getLeftMenu();
		if (menu != null && menu.getView() != null) {
			menu.refreshMessageCount();
		}
	}

	/** The unseen promotions' count shows on the menu's promotions item. */
	@Override
	public void updatePromotionsCount(int unSavedCount) {
		// The menu list may be absent or without an adapter when the drawer is not set up; then
		// nothing changes.
		ListView menu = (ListView) findViewById(R.id.left_drawer);
		if (menu == null || menu.getAdapter() == null) {
			return;
		}
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Object item = menu.getAdapter().getItem(i);
			// The item whose copy id matches PROMOTIONS_CPID gets the count.
			if (item instanceof DrawerListItem && PROMOTIONS_CPID.equals(((DrawerListItem) item).getCpid())) {
				((DrawerListItem) item).setNumber(unSavedCount);
			}
		}
		// A ListView with headers or footers wraps its adapter in a WrapperListAdapter that is not
		// a BaseAdapter, so the wrapped adapter is the one told to redraw.
		ListAdapter adapter = menu.getAdapter() instanceof WrapperListAdapter
				? ((WrapperListAdapter) menu.getAdapter()).getWrappedAdapter() : menu.getAdapter();
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/** A message read from the history: saved as read and its notification cancelled. */
	@Override
	public void markPushNotificationAsSaved(MessageListItem messageListItem) {
		// Marked viewed before saving so the stored copy is read.
		messageListItem.setHasBeenViewed(true);
		savePushNotification(messageListItem.getUniqueId(), messageListItem);
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The notification id is the unique id parsed as an int; processPushIntent stores an
			// int as text, so its messages parse. Other ids are logged instead.
			notificationManager.cancel(Integer.parseInt(messageListItem.getUniqueId()));
		} catch (NumberFormatException e) {
			Logg.e("message without a numeric id: " + messageListItem.getUniqueId());
		}
	}

	/** An action is a page: an absolute address as it is, a path under the country's site. */
	@Override
	public void openActionFromSaved(String string) {
		// Null and empty actions open nothing.
		if (string == null || string.isEmpty()) {
			return;
		}
		// Both http and https addresses start with "http" and open as given with ignoreBase; other
		// strings go through openWebView as paths, which also closes the drawer and passes the
		// country.
		if (string.startsWith("http")) {
			hideMenus();
			WebViewFragment web = new WebViewFragment();
			Bundle args = new Bundle();
			args.putString("url", string);
			args.putBoolean("ignoreBase", true);
			args.putString("title", Copy.getCopyString("8466"));
			web.setArguments(args);
			addContent(web, TAG_WEB);
		} else {
			openWebView(string, Copy.getCopyString("8466"));
		}
	}

	/**
	 * The app opened from a notification: the message, with its action from the CMS, is saved as
	 * read, its notification cancelled, and opened.
	 */
	@Override
	public void processPushIntent() {
		Intent intent = getIntent();
		// No message bundle means the intent did not come from a notification.
		Bundle extras = intent == null ? null : intent.getBundleExtra(GcmIntentService.MESSAGE);
		if (extras == null) {
			return;
		}
		// The bundle is removed so the same intent is not processed twice, e.g. on a later
		// onNewIntent.
		intent.removeExtra(GcmIntentService.MESSAGE);
		// UNIQUE_ID first, then ID, then 0.
		long id = intent.getLongExtra(GcmIntentService.UNIQUE_ID, intent.getLongExtra(GcmIntentService.ID, 0));
		final MessageListItem message = new MessageListItem();
		// The cast keeps the low 32 bits: 4294967297 becomes 1.
		message.setUniqueId(String.valueOf((int) id));
		// String.valueOf turns non-text values into text; no message key gives null.
		message.setMsg(extras.containsKey("message") ? String.valueOf(extras.get("message")) : null);
		message.setHasBeenViewed(true);
		int action = 0;
		try {
			// A missing data entry becomes the text "null", which is not a JSON object, so the
			// message keeps a null title and action 0.
			JSONObject data = new JSONObject(String.valueOf(extras.get("data")));
			message.setTitle(data.optString("title", null));
			action = data.optInt("action", 0);
		} catch (JSONException e) {
			Logg.e("push without data: " + e);
		}
		final int actionId = action;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Action 0 skips the lookup and leaves the action null, so openActionFromSaved
				// opens nothing; the lookup runs on this background thread.
				message.setAction(actionId == 0 ? null
						: ApiBuilder.getInstance().getAction(String.valueOf(actionId), getPackageName()));
				// Saving and opening touch views and fragments, so they run back on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						markPushNotificationAsSaved(message);
						openActionFromSaved(message.getAction());
					}
				});
			}
		}).start();
	}

	// ====================================================================
	// ==============================FLURRY================================
	// ====================================================================

	@Override
	public void flurry(String eventName) {
		// The event name goes to Flurry unchanged.
		FlurryAgent.logEvent(eventName);
	}
}
