/*
 * Receives the full list of languages fetched from a server, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Language;

import java.util.ArrayList;

public interface GetAllLangsCallback {

	public void success(ArrayList<Language> languages);
	public void fail();

}
