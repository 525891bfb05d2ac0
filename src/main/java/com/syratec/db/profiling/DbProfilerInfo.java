/*
 * Mutable profiling settings: an enable switch, a millisecond time value, a space count for
 * elapsed-time formatting and a test-while-idle flag, with defaults true, 15000, 6 and true.
 */
package com.syratec.db.profiling;

public class DbProfilerInfo {
	private boolean isTestWhileIdle = true;

	public static final String PROFILE_DB_ET = "elapsedTime";
	private boolean isProfileEnable = true;

	private int etFormatSpaceCount = 6;
	private long minTimeToPrintDbProfile = 15000L; // 15 seconds

	public boolean isProfileEnable() {
		return isProfileEnable;
	}

	public void setProfileEnable(boolean bEnable) {
		isProfileEnable = bEnable;
	}

	/**
	 * Both this getter and its setter read and write minTimeToPrintDbProfile, whatever the
	 * parameter is called.
	 */
	public long getPrintProfileMillis() {
		return minTimeToPrintDbProfile;
	}

	public void setPrintProfileMillis(long maxTimeInMs) {
		minTimeToPrintDbProfile = maxTimeInMs;
	}

	public boolean isTestWhileIdle() {
		return isTestWhileIdle;
	}

	public void setTestWhileIdle(boolean bEnable) {
		isTestWhileIdle = bEnable;
	}

	public void setETFormatSpaceCount(int count) {
		etFormatSpaceCount = count;
	}

	public int getETFormatSpaceCount() {
		return etFormatSpaceCount;
	}

}
