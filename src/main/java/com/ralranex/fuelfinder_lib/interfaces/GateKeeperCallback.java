/*
 * Receives the gate-keeper request's raw response string, or a failure signal.
 */
package com.ralranex.fuelfinder_lib.interfaces;

public interface GateKeeperCallback {
	
	public void success(String response);
	public void fail();

}
