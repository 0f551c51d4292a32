/*
 * Runs GeoCoder's init request off the UI thread, using the first execute argument as the server
 * URL. mContext comes only from setContext, so that call belongs before execute, and the empty
 * onPostExecute drops the Integer result.
 */
package com.ralranex.fuelfinder_lib.network;

import android.content.Context;
import android.os.AsyncTask;

public class GeoCodeInit extends AsyncTask<String, Void, Integer> {
	
	private Context mContext;

	public void setContext(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() { }

	@Override
	protected Integer doInBackground(String... params) {
		GeoCoder geoCoder = new GeoCoder(mContext);
		geoCoder.setServerUrl(params[0]);
		return geoCoder.getGeocodeInit();
	}

	@Override
	protected void onPostExecute(Integer result) { }

}
