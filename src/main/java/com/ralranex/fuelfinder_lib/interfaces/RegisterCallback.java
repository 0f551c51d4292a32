package com.ralranex.fuelfinder_lib.interfaces;

/**
 * Signals whether a registration succeeded or failed, carrying no data.
 */
public interface RegisterCallback {

	public void success();
	public void fail();

}
