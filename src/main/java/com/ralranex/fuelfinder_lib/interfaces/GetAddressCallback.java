/*
 * Receives the Bounds found for an address lookup, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import com.ralranex.fuelfinder_lib.domainobjects.Bounds;

public interface GetAddressCallback {
	
	public void success(Bounds bounds);
	public void fail();

}
