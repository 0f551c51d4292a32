/*
 * Receives the list of promotions loaded for a language, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Promotion;

import java.util.ArrayList;

public interface LoadPromosCallback {

	public void success(ArrayList<Promotion> promos);
	public void fail();

}
