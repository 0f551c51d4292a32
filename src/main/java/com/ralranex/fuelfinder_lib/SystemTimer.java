/*
 * Measures wall-clock time from startTimer to stopTimer and returns it as seconds text; 1500 ms
 * elapsed gives "1.5 Seconds".
 */
package com.ralranex.fuelfinder_lib;

public class SystemTimer
{
	private long mStartTime;
	private long mStopTime;

	public SystemTimer()
	{

	}

	public void startTimer()
	{
		mStartTime = System.currentTimeMillis();
	}

	public String stopTimer()
	{
		this.mStopTime = System.currentTimeMillis();

		double difTime = mStopTime - mStartTime;
		return (difTime / 1000) + " Seconds";
	}

}
