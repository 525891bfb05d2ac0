/*
 * Gives every caller the same data source as a HostConnection without reference counting, so
 * schema wrappers built on it neither add nor release counts.
 */
package com.syratec.db.impl;

import com.syratec.db.interfaces.HostConnection;
import com.syratec.db.tomcat.F9DataSource;

public class SharedConnection implements HostConnection {

    private final F9DataSource sharedDataSource;

    public SharedConnection(F9DataSource sharedDataSource) {
        this.sharedDataSource = sharedDataSource;
    }

    @Override
    public void incrementRefCount() {
        // no-op
    }

    @Override
    public void decrementRefCount() {
        // no-op
    }

    @Override
    public F9DataSource getDataSource() {
        // The same instance is returned on every call.
        return sharedDataSource;
    }
}
