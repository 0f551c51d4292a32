/*
 * Receives drawer menu items fetched for a region, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;

import java.util.ArrayList;

public interface GetMenuImageByRegionCallback {

	public void success(ArrayList<DrawerListItem> menu);
	public void fail();

}
