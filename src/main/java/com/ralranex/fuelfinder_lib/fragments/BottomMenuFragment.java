/*
 * Drives the bottom bar: a search box, a filters button and a list/map toggle whose taps go to the
 * host activity through FragmentInterface. Typed text or a coordinate string goes through
 * callGetDirection to ApiHandler.getAddress, and the returned Bounds is handled by
 * apiRecievedGetAddress, which shows an error dialog or updates the search box and moves the map
 * camera. Locations handed over before the view exists are kept in fields and sent once
 * onCreateView runs. Button and hint texts come from Copy by id and are reapplied by updateCopy.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Bounds;
import com.ralranex.fuelfinder_lib.interfaces.GetAddressCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;

// Extends the Fragment class in order to inject the fragment into another
// - container
@SuppressLint("NewApi")
public class BottomMenuFragment extends BaseFragment implements
		TextView.OnEditorActionListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * Set by getAddress(LatLng) and cleared after a successful lookup; while set, a successful
	 * result moves the camera without touching the search text.
	 */
	private LatLng mCurrentLocation = null;
	/**
	 * Address waiting for onCreateView, which sends it and clears it.
	 */
	private String mStartLocation = null;
	private EditText mSearch;
	private Button mButtonFilters;
	private Button mButtonList;
	/**
	 * True until the first enter animation; onCreateAnimation uses it to delay that first entry
	 * and to choose the exit animation.
	 */
	private boolean mFirstLoad = true;
	private Spanned mSearchCopy;
	private Spanned mButtonFiltersCopy;
	private Spanned mButtonListCopy;

	// ----------------------------
	// Fragment interface
	// ----------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Inflates the bottom bar and wires up its controls.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Get the view
		View bottomView = inflater.inflate(R.layout.bottom_menu_bar, container,
				false);
		// Created here, so BaseFragment's unit helpers work only after the view has been created.
		mAppSettings = AppSettings.newInstance(getActivity());
		

		mSearch = (EditText) bottomView.findViewById(R.id.edit_search);
		mSearch.setOnEditorActionListener(this);
		mSearch.setOnTouchListener(this);
		mButtonFilters = (Button) bottomView.findViewById(R.id.button_filters);
		mButtonList = (Button) bottomView.findViewById(R.id.button_list);
		mButtonFilters.setOnClickListener(this);
		mButtonList.setOnClickListener(this);
		
		// Process location if it has not already been handled.
		if (mStartLocation != null) {
			renderGetAddress(mStartLocation);
			mStartLocation = null;
		} else if (mCurrentLocation != null) {
			// Coordinates are joined as "latitude,longitude", so 51.5 and -0.12 become
			// "51.5,-0.12" and go through the same lookup as typed text.
			String loc = mCurrentLocation.latitude
					+ ","
					+ mCurrentLocation.longitude;
			callGetDirection(loc);
		} 
		
		// Return the view
		updateCopy();
		return bottomView;
	}

	// ----------------------------
	// Public methods
	// ----------------------------

	@Override
	public void updateCopy() {
		// Texts are fetched even before the views exist; the null checks let this run before
		// onCreateView.
		mSearchCopy = Copy.getCopy("2297");
		if (mSearch != null) {
			mSearch.setHint(mSearchCopy);
		}
		mButtonFiltersCopy = Copy.getCopy("906");
		if (mButtonFilters != null) {
			mButtonFilters.setText(mButtonFiltersCopy);
		}
		mButtonListCopy = Copy.getCopy("2296");
		if (mButtonList != null) {
			mButtonList.setText(mButtonListCopy);
		}
	}

	/**
	 * Only stores the location; nothing is looked up until onCreateView or forceCurrentLocation
	 * sends it.
	 */
	public void getAddress(LatLng loc) {
		mCurrentLocation = loc;
	}

	/**
	 * With forceAsync false the address waits for onCreateView; with true it is also sent at once
	 * and stays stored, so a later onCreateView sends it again.
	 */
	public void getAddress(String loc, final boolean forceAsync) {
		mStartLocation = loc;
		
		if (forceAsync) {
			renderGetAddress(loc);
		}
	}
	
	public void setSearchText(String address){
		if (mSearch != null) {
			mSearch.setText(address);
		}
	}

	public void forceCurrentLocation() {
		// getAddress(LatLng) must have supplied a location first, since mCurrentLocation is read
		// without a check.
		String loc = mCurrentLocation.latitude + "," + mCurrentLocation.longitude;
		callGetDirection(loc);
	}
	
	public void callGetDirection(String loc) {		
		// The progress indicator is shown only when a host interface and activity are present.
		if (mInterface != null && getActivity() != null) {
			mInterface.startProgress(View.VISIBLE);
		}
		
		// getString needs the fragment attached to a context.
		String serverUrl = getString(R.string.url_geocode);
		ApiHandler.getAddress(serverUrl, loc, getActivity(), new GetAddressCallback() {
			
			@Override
			public void success(Bounds bounds) {
				apiRecievedGetAddress(bounds);				
			}
			
			@Override
			public void fail() {
			}
		});
	}
	
	public void apiRecievedGetAddress(Bounds result) {
		// Set when the lookup gave no usable answer; the timeout dialog is then shown once, at the
		// end.
		boolean restartTask = false;
		if (result != null) {
			// Status strings are compared ignoring case. ZERO_RESULTS and OVER_QUERY_LIMIT each
			// get their own dialog and do not move the camera; NOT_FOUND, a lookup that failed,
			// shows the timeout dialog.
			if (result.getStatus().compareToIgnoreCase("ZERO_RESULTS") == 0) {						
				showDialog(DialogBuilder.DialogType.INCORRECT_SEARCH);					
			} else if (result.getStatus().compareToIgnoreCase("OVER_QUERY_LIMIT") == 0) {
				showDialog(DialogBuilder.DialogType.OVER_QUERY_LIMIT);
			} else if (result.getStatus().compareToIgnoreCase("NOT_FOUND") == 0) {
				restartTask = true;
			} else {
				// A lookup started from the current location clears that location and leaves the
				// search text as is; a typed search shows the resolved address instead.
				if(mCurrentLocation != null){
					mCurrentLocation = null;
				}else if (mSearch != null) {
					mSearch.setText(result.getAddress());
				}				
				if (mInterface != null) {
					mInterface.moveCameraTo(result);
				}
			}
			
			// Progress is turned off for any non-null result, error statuses included, but not
			// when the result is null.
			if (mInterface != null) {
				mInterface.startProgress(View.GONE);
			}					
		} else {
			restartTask = true;
		}
		
		if (restartTask) {
			showDialog(DialogBuilder.DialogType.CONNECTION_TIMED_OUT);
		}				
	}

	// ----------------------------
	// Implements OnEditorActionListener
	// ----------------------------

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the keyboard's search action is handled; any other action returns false.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager imm = (InputMethodManager) getActivity().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Reported before the text is checked, so empty searches are reported too.
			mInterface.flurry("User_Search");
			if (mSearch != null) {
				// compareToIgnoreCase with "" is zero only for an empty string, so any other text,
				// even only spaces, is looked up.
				if (mSearch.getText().toString()
						.compareToIgnoreCase("") != 0) {
					renderGetAddress(mSearch.getText().toString());
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
					handled = true;
				} else {
					// Empty text closes the keyboard and shows the incorrect-search dialog, which
					// BaseFragment drops while the map is hidden; handled stays false.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					showDialog(DialogBuilder.DialogType.INCORRECT_SEARCH);	
				}	
			}			
		}
		return handled;
	}

	private void renderGetAddress(String addr) {
		callGetDirection(addr);
	}

	@Override
	@SuppressLint("NewApi")
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		// Entering always uses the "nothing" animation, delayed by 700 ms only the first time.
		if (enter) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.nothing);
			if (mFirstLoad) {
				anim.setStartOffset(700);
				mFirstLoad = false;
			}
		} else {
			// On exit, slide_down is used only if no enter animation has run yet.
			if (mFirstLoad) {
				anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.slide_down);
			} else {
				anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.nothing);
			}
		}
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return anim;
	}
	
	public void clearFilterOverlay(boolean clear) {
		if (mButtonFilters != null) {
			// True shows the filters label in white; false uses the overlay colour.
			if (clear) {
				mButtonFilters.setTextColor(getActivity().getResources()
						.getColor(R.color.common_white));
			} else {
				mButtonFilters.setTextColor(getActivity().getResources()
						.getColor(R.color.common_overlay));
			}
		}
	}

	public void setFocus() {
		if (mSearch != null) {
			mSearch.requestFocus();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The right 80 pixels act as a clear button and the left 80 as a dead zone: with a width
		// of 600, x above 520 clears the text, x below 80 does nothing, and anything between
		// closes the drawers and reports a search-box touch.
		if (v == mSearch) {
			android.view.ViewGroup.LayoutParams params = mSearch
					.getLayoutParams();
			int width = mSearch.getWidth();
			if (event.getX() > width - 80) {
				mSearch.setText("");
			} else if (event.getX() < 80) {
				// Taps on the magnifying glass are ignored
			} else {
				mInterface.onCloseDrawers();
				mInterface.onTouchSearchBox();
			}
		}
		// Returning false leaves the touch unconsumed, so the EditText still handles focus and the
		// cursor.
		return false;
	}

	public void enableFilters(boolean enabled) {
		if (mButtonFilters != null) {
			mButtonFilters.setEnabled(enabled);
		}
	}

	public void switchFromListToMapIcon() {
		// Both switch methods need the view to exist, since mButtonList and getActivity are used
		// without checks.
		Drawable left = getActivity().getResources().getDrawable(
				R.drawable.ic_globe);
		mButtonList.setCompoundDrawablesWithIntrinsicBounds(left, null, null,
				null);
		mButtonList.setText(Copy.getCopy("2295"));
	}

	public void switchFromMapToListIcon() {
		Drawable left = getActivity().getResources().getDrawable(
				R.drawable.ic_list);
		mButtonList.setCompoundDrawablesWithIntrinsicBounds(left, null, null,
				null);
		// Restores the list icon and the same label that updateCopy sets.
		mButtonList.setText(Copy.getCopy("2296"));
	}

	@Override
	public void onClick(View v) {
		if (v == mButtonFilters) {
			if (mInterface != null) {
				// Always passes true, leaving the toggle's outcome to the host.
				mInterface.onToggleFilters(true);
			}
		} else if (v == mButtonList) {
			if (mInterface != null) {
				mInterface.flurry("Toggle_List");
				mInterface.onToggleList();				
			}
		}					
	}
}
