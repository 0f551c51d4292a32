/*
 * Receives a country list through countrySuccess, or a failure carrying a message.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Country;

import java.util.ArrayList;

public interface GetCountryCallback {
	
	public void countrySuccess(ArrayList<Country> countries);
	public void fail(String msg);

}
