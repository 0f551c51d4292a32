/*
 * Receives fetched copy text as a String-to-String map, or a failure.
 */
package com.ralranex.fuelfinder_lib.interfaces;

import java.util.HashMap;

public interface PullCopyCallback {
	
	public void success(HashMap<String, String> copies);
	public void fail();

}
