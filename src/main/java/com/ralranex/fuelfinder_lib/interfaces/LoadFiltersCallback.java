/*
 * Receives the list of filter items for a country, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.FiltersListItem;

import java.util.ArrayList;

public interface LoadFiltersCallback {

	public void success(ArrayList<FiltersListItem> filters);
	public void fail();

}
