/*
 * Receives a country's languages together with the id of that country, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Language;

import java.util.ArrayList;

public interface LoadSettingsLangTaskCallback {
	
	public void success(ArrayList<Language> languages, int countryId);
	public void fail();

}
