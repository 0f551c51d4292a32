/*
 * Receives the single nearest station found, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Station;

public interface GetNearestStationCallback {

	public void success(Station station);
	public void fail();

}
