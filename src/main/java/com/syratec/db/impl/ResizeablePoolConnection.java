package com.syratec.db.impl;

import com.syratec.db.interfaces.HostConnection;
import com.syratec.db.tomcat.F9DataSource;

import java.util.concurrent.atomic.AtomicInteger;

/** A host connection that will resize the pool in which it is based to reduce to zero connections
 * when the number of callers retrieving the ref count goes to zero and then restore the initial minimum idle
 * count when the ref count goes above zero.
 */
class ResizeablePoolConnection implements HostConnection {

	private final AtomicInteger refCount = new AtomicInteger();
	private final int initialMinIdle;
	private final F9DataSource dataSource;
	
	ResizeablePoolConnection(F9DataSource dataSource) {
		this.dataSource = dataSource;
		// Captured once. If the pool starts with minIdle 0, incrementing restores 0 and creates no
		// idle connections.
		this.initialMinIdle = dataSource.getMinIdle();
	}
	
	private void resizePool(int minIdle) {
		dataSource.setMinIdle(minIdle);
	}
	
	/**
	 * Both methods are synchronized so that a count reaching zero and a new caller arriving cannot
	 * interleave and leave minIdle at zero while the count is positive.
	 */
	@Override
	public synchronized void incrementRefCount() {
		refCount.incrementAndGet();		
		// restore the minIdle to trigger it to create connections
		if (dataSource.getMinIdle() == 0) {
			resizePool(initialMinIdle);
		}
	}
	
	@Override
	public synchronized void decrementRefCount() {
		if (refCount.decrementAndGet() == 0) {
			resizePool(0);
		}
	}

	@Override
	public F9DataSource getDataSource() {
		return dataSource;
	}
}
