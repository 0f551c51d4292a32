/*
 * Receives the fetched list of countries, or a failure without details.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Country;

import java.util.ArrayList;

public interface GetCountriesCallback {

	public void success(ArrayList<Country> countries);
	public void fail();

}
