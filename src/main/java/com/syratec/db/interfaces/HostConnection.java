/*
 * Exposes an F9DataSource alongside calls that raise or lower a reference count.
 */
package com.syratec.db.interfaces;

import com.syratec.db.tomcat.F9DataSource;

public interface HostConnection {
	void incrementRefCount();

	void decrementRefCount();

	F9DataSource getDataSource();
}
