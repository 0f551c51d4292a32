/*
 * Receives a route together with the station it was requested for, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.GoogleDirections;
import com.ralranex.fuelfinder_lib.domainobjects.Station;

public interface GetDirectionsCallback {
	
	public void success(Station station, GoogleDirections routeStep);
	public void fail();

}
