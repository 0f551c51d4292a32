/*
 * Shows one fuel station's details screen. Once the host passes in a Station through setStation,
 * onCreateView binds the views, sets localized labels and starts a details request through
 * ApiHandler. Its success callback feeds apiRecievedLoadStationDetails, which fills the feature
 * columns, badge images and opening hours, fills any missing Station fields from the response and
 * renders the header and address. Taps dial the station, share its address as HTML, ask the host
 * for directions, or toggle the favorite, which writes or removes a JSON copy of the station in
 * shared preferences. The host, reached through mInterface, receives event names and update
 * notifications.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;
import com.ralranex.fuelfinder_lib.domainobjects.Features;
import com.ralranex.fuelfinder_lib.domainobjects.Station;
import com.ralranex.fuelfinder_lib.domainobjects.StationFeature;
import com.ralranex.fuelfinder_lib.interfaces.LoadStationsDetailsCallback;
import com.ralranex.fuelfinder_lib.network.ApiHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the directions, call, share and favorite views, and
 * onClick tells them apart by reference.
 */
@SuppressLint("NewApi")
public class StationDetailsFragment extends BaseFragment implements View.OnClickListener {
	private static final String LOG_TAG = "StationDetailsFrag";
	
	/**
	 * Supplied by setStation, and it must be set before onCreateView runs, because
	 * loadStationDetails reads its id there. The detail response later fills in its null fields.
	 */
	private Station mStation;
	private ImageView mImageLogo;
	private TextView mTextBrand;
	private TextView mTextFeatures1;
	private TextView mTextFeatures2;
	private TextView mTextPayments;
	private TextView mTextForCar;
	private TextView mTextConvenienceStore;
	private TextView mTextHours;
	private TextView mTextGasoline;
	private TextView mTextRepair;
	private TextView mTextInspections;
	private TextView mTextAddress1;
	private TextView mTextPhone;
	/**
	 * Feature list that DownloadImageTask reads and writes images into.
	 */
	private StationFeature mFeatures;
	/**
	 * Horizontal container that receives one ImageView per badge image.
	 */
	private LinearLayout mBadges;
	private ImageView mFavorite;
	private ProgressBar mProgress;
	/**
	 * Text view that is filled only when a feature with id 3367 ends up among the badges.
	 */
	private TextView mPlentiOutsideWordage;

	private Button mGetDirections;
	private Button mCall;
	private Button mShareLocation;
	
	public StationDetailsFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The views are bound before the request is started, so the callback can write into them.
        View view = inflater.inflate(R.layout.station_details_fragment, container, false);
        mAppSettings = AppSettings.newInstance(getActivity());
        
        mGetDirections = (Button)view.findViewById(R.id.button_get_direction);
        mCall = (Button)view.findViewById(R.id.button_call);
        mShareLocation = (Button)view.findViewById(R.id.button_share_location);
        
        mTextFeatures1 = (TextView)view.findViewById(R.id.text_features1);
        mTextFeatures2 = (TextView)view.findViewById(R.id.text_features2);
        mTextPayments = (TextView)view.findViewById(R.id.text_payments);
        mTextForCar = (TextView)view.findViewById(R.id.text_for_car);
        mTextConvenienceStore = (TextView)view.findViewById(R.id.text_convenience_store);
        mTextHours = (TextView)view.findViewById(R.id.text_hours);
        mTextBrand = (TextView)view.findViewById(R.id.text_station_name);
        mTextAddress1 = (TextView)view.findViewById(R.id.text_station_address1);
        mFavorite = (ImageView)view.findViewById(R.id.image_favorite);
        mImageLogo = (ImageView)view.findViewById(R.id.image_station_logo);
        mProgress = (ProgressBar)view.findViewById(R.id.progress_bar);
        mTextGasoline = (TextView)view.findViewById(R.id.text_gasoline);
        mTextRepair = (TextView)view.findViewById(R.id.text_repair);
        mTextInspections = (TextView)view.findViewById(R.id.text_inspections);
        mBadges = (LinearLayout)view.findViewById(R.id.linear_badges);
        mPlentiOutsideWordage = (TextView)view.findViewById(R.id.plenti_outside_wordage);
        
        // Set Copy
    	mGetDirections.setText(Copy.getCopy("904"));
    	((TextView)view.findViewById(R.id.text_features)).setText(Copy.getCopy("2577"));
    	((TextView)view.findViewById(R.id.text_hours_operation)).setText(Copy.getCopy("2578"));
    	mTextPayments.setText(Copy.getCopy("4475"));
    	mTextForCar.setText(Copy.getCopy("4476"));
    	mTextConvenienceStore.setText(Copy.getCopy("2186"));
    	mTextGasoline.setText(Copy.getCopy("4477"));
    	mTextRepair.setText(Copy.getCopy("4478"));
    	mTextInspections.setText(Copy.getCopy("3057"));
    	mCall.setText(Copy.getCopy("4451"));
    	mShareLocation.setText(Copy.getCopy("4450"));
    	
    	mGetDirections.setOnClickListener(this);
    	mCall.setOnClickListener(this);
    	mShareLocation.setOnClickListener(this);
    	mFavorite.setOnClickListener(this);
    	
    	// The favorite icon reflects the current flag before any details arrive. If no station is
    	// set, the layout's default image stays.
    	if (mStation != null) {
	    	if (mStation.isFavorite()) {
	    		mFavorite.setImageResource(R.drawable.favorite_solid);
	    	} else {
	    		mFavorite.setImageResource(R.drawable.favorite_outline);
	    	}
    	}
        
        // Starts the network request last, after every view the callback touches has been bound.
        loadStationDetails();
    	        
        return view;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reports telephony as usable only when a TelephonyManager exists and the SIM state is exactly
	 * SIM_STATE_READY. Absent, locked or unknown SIMs all return false.
	 */
	private boolean isTelephonyEnabled() {
		TelephonyManager telMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null) {
			return false;
		}
		int simState = telMgr.getSimState();
		switch (simState) {
			case TelephonyManager.SIM_STATE_READY:
				return true;
			}
		return false;
	}
	
	/**
	 * Dispatches on which view was clicked. Each branch logs an event name through mInterface
	 * before acting.
	 */
	public void onClick(View v) {
		if (v == mGetDirections) {
			mInterface.flurry("Get_Directions");
			mInterface.goToDirections(mStation);
		} else if (v == mCall || v == mTextPhone) {
			
			// Without a ready SIM the user sees the NO_PHONE_DETECTED dialog instead of the
			// dialer.
			if (isTelephonyEnabled()) {
				if ((mStation != null) && (mStation.getPhone() != null)) {
					mInterface.flurry("Call");
					// A null mobile number is normalized to the literal "null" so the comparison
					// below can run. The literal marks a missing value throughout this class.
					if (mStation.getMobile() == null) {
						mStation.setMobile("null");
					}
					// Prefers the mobile number and falls back to the landline. For example,
					// mobile "null" and phone "555-1234" produce "tel:555-1234".
					String stringNum = "tel:"+(mStation.getMobile().compareToIgnoreCase("null") == 0 ? mStation.getPhone() : mStation.getMobile());
					Logg.e("getMobile: "+mStation.getMobile()+", getPhone: "+mStation.getPhone());
					// ACTION_DIAL only opens the dialer with the number filled in, so no call
					// starts without the user.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(stringNum));
					startActivity(intent);
				}
			} else {
				showDialog(DialogBuilder.DialogType.NO_PHONE_DETECTED);
			}
		} else if (v == mShareLocation) {
			if (mStation != null) {
				mInterface.flurry("Share_Location");
				if (mStation.getDesc() != null) {
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/html");
					
					// Builds the share text as HTML, skipping any field equal to "null". With desc
					// "Station A" and address "1 Main St", the text starts "Station A<br/>1 A St
					// <br/>". getAddress, getCity, getState, getZip, getCountry and getPhone must
					// all be non-null here.
					String shareBody = (mStation.getDesc().compareToIgnoreCase("null") != 0 ? mStation.getDesc()+"<br/>" : "")
							+(mStation.getAddress().compareToIgnoreCase("null") != 0 ? mStation.getAddress()+" <br/>" : "")
							+(mStation.getCity().compareToIgnoreCase("null") != 0 ? mStation.getCity()+", " : "")
							+(mStation.getState().compareToIgnoreCase("null") != 0 ? mStation.getState()+"<br/>" : "")
							+(mStation.getZip().compareToIgnoreCase("null") != 0 ? mStation.getZip()+", " : "")
							+(mStation.getCountry().compareToIgnoreCase("null") != 0 ? mStation.getCountry()+"<br/>" : "")
							+"<br/>"						
							+(mStation.getPhone().compareToIgnoreCase("null") != 0 ? mStation.getPhone()+"<br/>" : "<br/>");
					// The share subject is "brand-desc". For example, brand "B" and desc "Station
					// A" give "B-Station A". With no brand the subject extra is left out entirely.
					String brand = "";
					if (mStation.getBrand() != null) {
						brand = (mStation.getBrand().compareToIgnoreCase("null") != 0 ? mStation.getBrand()+"-" : "")
							+(mStation.getDesc().compareToIgnoreCase("null") != 0 ? mStation.getDesc() : "");
						sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, brand);
					}
					// The HTML body is converted to styled text, so receiving apps get line breaks
					// rather than raw tags.
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareBody));
					startActivity(Intent.createChooser(sharingIntent, "Share via"));
				} else {
					showDialog("Information about station not loaded");
				}
			}
		} else if (v == mFavorite) {
			// Flips the flag first. addFavorite and removeFavorite then set it explicitly again
			// and persist the change.
			mStation.setFavorite(mStation.isFavorite() ? false : true);
			if (mStation.isFavorite()) {
				mFavorite.setImageResource(R.drawable.favorite_solid);
				try {
					addFavorite();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mFavorite.setImageResource(R.drawable.favorite_outline);
				
				try {
					removeFavorite();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets the host refresh its own views after this screen goes away, for example to show a
		// changed favorite state.
		mInterface.notifyUpdate();
	}
	
	/**
	 * Deletes the station's entry, keyed by its id as a string, from the favorites preferences.
	 * commit writes synchronously before the host is told to refresh.
	 */
	private void removeFavorite() throws JSONException {
		mInterface.flurry("Remove_Favorite");
        
		SharedPreferences savedSearches = getActivity().getSharedPreferences("gffusfavorites", Context.MODE_PRIVATE);
		savedSearches.getString(String.valueOf(mStation.getId()), "nothing");
		savedSearches.edit().remove(String.valueOf(mStation.getId())).commit();
		mStation.setFavorite(false);
		mInterface.refreshFavorites();
	}
	
	/**
	 * Serializes the station and stores it under its id in the same preferences file that
	 * removeFavorite clears. A second add with the same id overwrites the earlier entry.
	 */
	private void addFavorite() throws JSONException {
		mInterface.flurry("Add_Favorite");
		mStation.setFavorite(true);
		JSONObject jSon = convertToJSON();
        SharedPreferences savedSearches = getActivity().getSharedPreferences("gffusfavorites", Context.MODE_PRIVATE);
        savedSearches.edit().putString(String.valueOf(mStation.getId()), jSon.toString()).commit();
        mInterface.refreshFavorites();
	}
	
	
	/**
	 * Builds the stored favorite record with short keys "d" for the description and "z" for the
	 * zip. Filters become a JSON array, which is empty when the station has none. Latitude and
	 * longitude must be non-null here, because doubleValue is called on them.
	 */
	private JSONObject convertToJSON() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("id", String.valueOf(mStation.getId()));
			jObj.put("address", mStation.getAddress());
			jObj.put("brand", mStation.getBrand());
			jObj.put("city", mStation.getCity());
			jObj.put("country", mStation.getCountry());
			jObj.put("d", mStation.getDesc());
			JSONArray arr = new JSONArray();
			if (mStation.getFilters() != null) {
				for (Integer i : mStation.getFilters()) {
					arr.put(i);
				}
			}
			jObj.put("filters", arr);
			jObj.put("lat", Double.valueOf(mStation.getLatitude().doubleValue()));
			jObj.put("lon", Double.valueOf(mStation.getLongitude().doubleValue()));
			jObj.put("phone", mStation.getPhone());
			jObj.put("mobile", mStation.getMobile());
			jObj.put("state", mStation.getState());
			jObj.put("z", mStation.getZip());
			jObj.put("favorite", mStation.isFavorite());
			jObj.put("filtered", mStation.isFiltered());
			jObj.put("destination", mStation.isDestination());
		} catch (JSONException e) {
			Logg.e("Failed Convert! "+e);
			e.printStackTrace();
		}
		Logg.e("SAVED: "+jObj.toString());
		return jObj;
	}
	
	/**
	 * Must be called before the fragment's view is created.
	 */
	public void setStation(Station station) {
		mStation = station;
	}

	/**
	 * Shows the progress bar, then asks ApiHandler for the details of mStation's id, using the URL
	 * for the settings' country and the language and country ids. The URL stays null when the
	 * fragment has no activity. The fail callback does nothing, so the progress bar is hidden only
	 * on success.
	 */
	private void loadStationDetails() {
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}
				
		String url = null;
		if (this.getActivity() != null) {
			url = Constants.getUrl(mAppSettings.getCountry().getDescription());
		}
		
		try {
			ApiHandler.loadStationsDetails(url, mAppSettings.getLanguageId(), mAppSettings.getCountryId(), mStation.getId(), getActivity(), new LoadStationsDetailsCallback() {
				@Override
				public void success(StationFeature result) {
					apiRecievedLoadStationDetails(result);
				}
				
				@Override
				public void fail() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders a details response. A null response is replaced by a StationFeature built from the
	 * station's own fields, so the header and address code below always has a source. Every text
	 * field of the result that the header and address use must be non-null at that point.
	 */
	private void apiRecievedLoadStationDetails(StationFeature result) {
		if (result != null) {

			boolean loadImg = false;
			
			// Filters from the response are used only when the station has none of its own.
			if (mStation.getFilters() == null) {
				mStation.setFilters(result.getFilters());
			}
			
			// Appends to whatever text the two feature views already show, so calling this twice
			// would add the bullets again.
			String string1 = mTextFeatures1.getText().toString();
			String string2 = mTextFeatures2.getText().toString();
			
			int cnt = 0;
			// Plain features alternate between the two columns. Features with a URL are left out
			// of the text and instead trigger badge processing. For example, A, B (with a URL), C
			// puts A in the first column at cnt 0 and C in the second at cnt 1, since B does not
			// advance cnt.
			for (Features feat : result.getFeatures()) {
				if (feat.getUrl() != null) {
					loadImg = true;
					continue;
				}
				if (cnt % 2 == 0) {
					string1 = string1+"<br/>&bull;"+feat.getName();
				} else {
					string2 = string2+"<br/>&bull;"+feat.getName();
				}
				cnt++;
			}
			
			// Badge images are added only if at least one feature has a URL. Features with a
			// non-null image go first, except ids 3342 and 3367, which are placed last.
			if (loadImg) {
				ArrayList<Features> badgeImages = new ArrayList<Features>();
				Features badge3342 = null;
				Features badge3367 = null;
				for (Features feat : result.getFeatures()) {
					if (feat.getImg() != null && feat.getId() != 3342 && feat.getId() != 3367) {
						badgeImages.add(feat);
					}
					if (feat.getId() == 3342) {
						badge3342 = feat;
					}
					if (feat.getId() == 3367) {
						badge3367 = feat;
					}
				}
				// Only one of the two Plenti badges is shown; 3367 wins when both are present
				if (badge3367 != null) {
					badgeImages.add(badge3367);
				} else if (badge3342 != null) {
					badgeImages.add(badge3342);
				}
				// Each badge gets wrap_content size with a 2 px margin. A NullPointerException,
				// for example after the fragment is detached, is reported as an event instead of
				// crashing.
				for (Features feat : badgeImages) {
					try {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(2, 2, 2, 2);
						ImageView image = new ImageView(getActivity().getApplicationContext());
						image.setLayoutParams(params);
						image.setImageBitmap(feat.getImg());
						mBadges.addView(image);
						if (feat.getId() == 3367) {
							mPlentiOutsideWordage.setText("At this station Plenti is only available for outside purchases and is not available at the convenience store.");
						}
					} catch (NullPointerException e) {
						mInterface.flurry("Error_From_Station_Detail_Fragment");
					}
				}
			}
			
			mTextFeatures1.setText(Html.fromHtml(string1));
			mTextFeatures2.setText(Html.fromHtml(string2));
			
			// Each hours entry becomes a bold name line followed by its value. For example, name
			// "Mon" and value "6-22" produce "<br/><b>Mon</b><br/>6-22".
			String html = "";
			for (int i=0; i<result.getHours().size(); i++) {
				html = html+"<br/><b>"+result.getHours().get(i).getName()+"</b><br/>";
				html = html+result.getHours().get(i).getValue();
			}
			mTextHours.setText(Html.fromHtml(html));
		} else {
			result = new StationFeature();
			result.setDesc(mStation.getDesc());
			result.setAddress(mStation.getAddress());
			result.setCity(mStation.getCity());
			result.setZip(mStation.getZip());
			result.setPhone(mStation.getPhone());
			result.setBrand(mStation.getBrand());
			result.setRegion(mStation.getState());
			result.setCountry(mStation.getCountry());
		}
		
		// Station values win: each field is copied from the result only where the station's own
		// value is null. This makes the station complete enough for sharing and for saving as a
		// favorite.
		mStation.setZip(mStation.getZip() == null ? result.getZip() : mStation.getZip());
		mStation.setState(mStation.getState() == null ? result.getRegion() : mStation.getState());
		mStation.setZip(mStation.getZip() == null ? result.getZip() : mStation.getZip());
		mStation.setLatitude(mStation.getLatitude() == null ? result.getLat() : mStation.getLatitude());
		mStation.setLongitude(mStation.getLongitude() == null ? result.getLon() : mStation.getLongitude());
		mStation.setDesc(mStation.getDesc() == null ? result.getDesc() : mStation.getDesc());
		mStation.setAddress(mStation.getAddress() == null ? result.getAddress() : mStation.getAddress());
		mStation.setCity(mStation.getCity() == null ? result.getCity() : mStation.getCity());
		mStation.setCountry(mStation.getCountry() == null ? result.getCountry() : mStation.getCountry());
		Log.d(LOG_TAG,"YAY!"+mStation);
		Log.d(LOG_TAG,mStation.getCountry());
		Log.d(LOG_TAG,mStation.getCity());
		// When the city and country both equal "Hong Kong", the result's country is blanked so the
		// address does not repeat it. The station keeps its country. getCountry and getCity must
		// be non-null here.
		if((mStation.getCountry().toString().equals(mStation.getCity().toString())) &&(mStation.getCity().toString().equals("Hong Kong"))){
			result.setCountry("");
		}
		mStation.setPhone(mStation.getPhone() == null ? result.getPhone() : mStation.getPhone());
		
		// A description equal to "null" in any letter case gives an empty header.
		String mDetailsHeader = result.getDesc().compareToIgnoreCase("null") != 0 ? result.getDesc() : "";
		mTextBrand.setText(mDetailsHeader);
		// Joins the non-"null" parts into lines. For example, "1 Main St", "Town", "ST", "123",
		// "X" and "555" give "1 Main St\nTown, ST\n123, X\n555". A blanked country still adds its
		// trailing newline.
		String mAddressHeader = (result.getAddress().compareToIgnoreCase("null") != 0 ? result.getAddress()+"\n" : "")
			+(result.getCity().compareToIgnoreCase("null") != 0 ? result.getCity()+", " : "")
			+(result.getRegion().compareToIgnoreCase("null") != 0 ? result.getRegion()+"\n" : "")
			+(result.getZip().compareToIgnoreCase("null") != 0 ? result.getZip()+", " : "")
			+(result.getCountry().compareToIgnoreCase("null") != 0 ? result.getCountry()+"\n" : "")
			+(result.getPhone().compareToIgnoreCase("null") != 0 ? result.getPhone() : "");
		mTextAddress1.setText(mAddressHeader);
		
		if (result.getBrand() != null) {
			if (getActivity() != null) {
				if (result.getBrand() != null) {
					// Brands are matched case-insensitively against string resources. A brand with
					// no match leaves the layout's logo unchanged.
					if (result.getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_exxon)) == 0) {
						mImageLogo.setImageResource(R.drawable.ic_exxon);
					} else if (result.getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_esso)) == 0) {
						mImageLogo.setImageResource(R.drawable.ic_esso);
					} else if (result.getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_mobil)) == 0) {
						mImageLogo.setImageResource(R.drawable.ic_mobil);
					} else if (result.getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_feoso)) == 0) {
						mImageLogo.setImageResource(R.drawable.ic_feoso);
					} else if (result.getBrand().compareToIgnoreCase(getActivity().getString(R.string.common_Mobilcard)) == 0){
						mImageLogo.setImageResource(R.drawable.ic_mobilecard);
					}
					
					// The brand is copied into the station only here, so it is not filled when
					// there is no activity.
					mStation.setBrand(mStation.getBrand() == null ? result.getBrand() : mStation.getBrand());
				}
			}
		}
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		if (enter) {
			anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right_overshoot);
		} else {
			anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left_overshoot);
			anim.setInterpolator(new AccelerateInterpolator());
		}
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mInterface.setStationDetailsOnTop();	
			}
		});
		return anim;
	}
	

	/**
	 * Background download of badge bitmaps for the shared mFeatures. setCount is the entry point:
	 * it stores the count and executes the task.
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, StationFeature> {
		private int mCnt = 0;
		private boolean mFailed = false;
		
		public DownloadImageTask() {
			mFailed = false;
		}
		
		private void setCount(int cnt) {
			mCnt = cnt;
			execute();
		}
	     @Override
	     protected StationFeature doInBackground(Void... params) {
	    	 // Each feature with a URL is fetched from the base URL plus its path. On failure the
	    	 // image is set to null and mFailed is raised, and the loop continues with the other
	    	 // features.
	    	 if (mFeatures != null) {
		    	 for (Features feat : mFeatures.getFeatures()) {
		    		 if (feat.getUrl() != null) {
		    			 String uri = Constants.getBaseUrl("")+feat.getUrl();
		    			 Bitmap img = null;
		    			 try {
							InputStream in = new URL(uri).openStream();
							img = BitmapFactory.decodeStream(in);
						} catch (Exception e) {
							mFailed = true;
							Logg.e(e.getMessage());
							e.printStackTrace();
						}
						feat.setImg(img);
					}
				}
	    	 }
			return mFeatures;
	     }

	     @Override
	     protected void onPostExecute(StationFeature result) {
	    	 // Images are added to mBadges only if no download failed. Otherwise a new task with
	    	 // the count plus one starts only while mCnt is negative, and in every other case a
	    	 // log line is written.
	    	 if (result != null && mFailed == false) {
		    	 for (Features feat : result.getFeatures()) {
		    		 if (feat.getImg() != null) {
		    			 try {
		    				 ImageView image = new ImageView(StationDetailsFragment.this.getActivity().getApplicationContext());
		    				 image.setImageBitmap(feat.getImg());
		    				 mBadges.addView(image);
		    			 } catch (NullPointerException e) {
		    				 mInterface.flurry("Error_From_Station_Detail_Fragment");
		    			 }
		    		 }
		    	 }
	    	 } else {
	    		 if (mCnt < 0) {
	    			new DownloadImageTask().setCount(mCnt+1);
	    		 } else {
	    			 Logg.e("could not load DownloadImageTask");
	    		 }
	    	 }
	     }
	}
}
