/*
 * Signals success, which carries no data, or failure with a message.
 */
package com.ralranex.fuelfinder_lib.interfaces;

public interface GetDefaultLanguageCallback {
	
	public void success();
	public void fail(String msg);

}
