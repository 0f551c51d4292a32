/*
 * Receives the list of stations returned by a distance lookup, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Station;

import java.util.ArrayList;

public interface GetDistanceCallback {

	public void success(ArrayList<Station> stations);
	public void fail();
	
}
