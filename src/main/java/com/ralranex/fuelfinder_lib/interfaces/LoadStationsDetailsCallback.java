/*
 * Receives the feature details loaded for one station, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.StationFeature;

public interface LoadStationsDetailsCallback {
	
	public void success(StationFeature features);
	public void fail();

}
