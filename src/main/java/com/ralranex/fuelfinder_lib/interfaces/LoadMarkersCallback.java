/*
 * Receives the stations to place as map markers, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Station;

import java.util.ArrayList;

public interface LoadMarkersCallback {
	
	public void success(ArrayList<Station> stations);
	public void fail();

}
