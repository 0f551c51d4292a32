/*
 * Shows a web page inside the app. onCreateView turns the fragment arguments into a URL, picks a
 * layout and loads the page with JavaScript on, and a WebViewClient then sends each clicked link
 * either back into this view or to an external viewer. Flags read from the arguments in
 * onCreateView later steer onPause, which pops the back stack, and onDestroyView, which restores
 * the menus.
 */
package com.ralranex.fuelfinder_lib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralranex.fuelfinder_lib.Logg;
import com.ralranex.fuelfinder_lib.R;
import com.ralranex.fuelfinder_lib.constants.Constants;
import com.ralranex.fuelfinder_lib.constants.Copy;
import com.ralranex.fuelfinder_lib.domainobjects.AppSettings;

public class WebViewFragment extends BaseFragment {	
	private WebView mWebVeiw;

	private String mUrl;

	private boolean mIgnoreBase;

	private boolean mFromTosEula;

	public WebViewFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// When opened from the terms or EULA flow, the fragment pops the back stack whenever it
		// pauses, including when a clicked link opens another app.
		if (mFromTosEula) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		mAppSettings = AppSettings.newInstance(getActivity());

		String title = null;

		if (getArguments() != null) {
			
			// This flag keeps the base URL from being added to the URL 
			mIgnoreBase = getArguments().containsKey("ignoreBase");
	
			// Get country
			String country = null;
	        if (getArguments().containsKey("country")) {
	        	country = getArguments().getString("country");
	        }
	
			String url = getArguments().getString("url");
			Logg.e("webview bundle 1:" + url);
			// A missing url, or the text false in any letter case, becomes empty, so only the base
			// URL is loaded.
			if (url == null) {
				url = "";
			} else if (url.compareToIgnoreCase("false") == 0){
				url = "";
			}
			
			Logg.e("current url webview url1: " + mUrl);
			// mUrl is rebuilt only when a url key exists: the base URL for the country argument
			// unless ignoreBase is set, then the url, so url faq gives that base followed by faq.
			// Without the key, mUrl keeps its current value.
			mUrl = getArguments().containsKey("url") ? (mIgnoreBase ? "" : Constants.getBaseUrl(getArguments().getString("country"))) + url : mUrl;
			Logg.e("current url webview url2: " + mUrl);
			
			mFromTosEula = getArguments().containsKey("from_tos_or_eula");
			if (mFromTosEula) {
				// These ids are joined with an ampersand, so they extend a query string that the
				// url argument already holds.
				mUrl += "&langId=" + mAppSettings.getLanguageId();
				mUrl += "&countryId=" + mAppSettings.getCountryId();
				Logg.e("current url webview url3: " + mUrl);
			}
			Logg.e("current url webview url4: " + mUrl);
	
			title = getArguments().containsKey("title") ? getArguments().getString("title") : null;
			setTitle(title);

			if (title != null) {
				mInterface.setActionBarTitle(title);
				
				// An empty title is set first as is, then replaced by a copy string.
				if (title.compareToIgnoreCase("") == 0) {
					mInterface.setActionBarTitle(Copy.getCopyString("887"));
				}
			}
		}

		View v = null;
		
		// The layout with margins is used while the action bar shows, the no-margin one otherwise.
		if (getActivity().getActionBar().isShowing()) {
			v = inflater.inflate(R.layout.web_view_fragment, container, false);
		} else {
			v = inflater.inflate(R.layout.web_view_fragment_no_margin, container, false);
		}
		
		mWebVeiw = (WebView) v.findViewById(R.id.web_view);
		mWebVeiw.getSettings().setJavaScriptEnabled(true);
		Logg.e("current url webview url5: " + mUrl);
		mWebVeiw.loadUrl(mUrl);
		
		mWebVeiw.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The checks run in order, so a PDF link opens externally even when it also
				// contains one of the listed host fragments.
				if (url.endsWith(".pdf")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        	startActivity(i);
		        	
				} else if (url.contains("exxonmobilstations") ||
						url.contains("estacionesessoymobil") ||
						url.contains("exxon") ||
					    url.contains("esso.") ||
					    url.contains("essofuelfinder") ||
					    url.contains("mobil")) {
					
					
					// Load the page in place and ask the site to hide its own top navigation
			        view.loadUrl(url + (url.contains("?") ? "&" : "?") + "hideTopNav=yes");

			    } else {
					
					// Any other site is opened outside the app
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        	startActivity(i);
				}

		        // Returning true for every link stops the WebView from loading the clicked URL
		        // itself, so only the in-place branch loads anything here.
		        return true;
		    }
		});

		return v;
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Menus are restored only when the base URL was used.
		if (!mIgnoreBase) {
			mInterface.onShowMenus();
		}
	}
}
