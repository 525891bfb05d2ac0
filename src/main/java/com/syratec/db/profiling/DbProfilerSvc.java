/*
 * Process-wide holder of the current DbProfilerInfo, which starts with default settings; init
 * swaps in new settings for every caller of getInstance.
 */
package com.syratec.db.profiling;

public class DbProfilerSvc {
	private DbProfilerInfo dbProfInfo = null;

	// Lazy Initialization (If required then only)
	private static class SingletonHolder {
		public static final DbProfilerSvc INSTANCE = new DbProfilerSvc();
	}

	private DbProfilerSvc() {
		dbProfInfo = new DbProfilerInfo();
	}

	public static DbProfilerSvc getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The given object itself is stored, null included, and getProfilerInfo returns that same
	 * reference.
	 */
	public void init(DbProfilerInfo dbProfilerInfo) {
		dbProfInfo = dbProfilerInfo;
	}

	public DbProfilerInfo getProfilerInfo() {
		return dbProfInfo;
	}
}
