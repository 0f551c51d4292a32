/*
 * Receives a language list through languageSuccess, or a failure carrying a message.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Language;

import java.util.ArrayList;

public interface GetLanguageCallback {
	
	public void languageSuccess(ArrayList<Language> languages);
	public void fail(String msg);

}
