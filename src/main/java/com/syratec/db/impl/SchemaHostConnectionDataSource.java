/*
 * Binds a host connection's data source to one schema name, and holds a reference on that host
 * connection from construction until release() is called.
 */
package com.syratec.db.impl;

import com.syratec.db.dao.F9JdbcOperations;
import com.syratec.db.interfaces.HostConnection;
import com.syratec.db.tomcat.F9TenantDataSource;
import lombok.Getter;

public class SchemaHostConnectionDataSource extends F9TenantDataSource {
    private final HostConnection hostConnection;
    @Getter
    private F9JdbcOperations jdbcOperations;

    public SchemaHostConnectionDataSource(String schemaName, HostConnection connPool) {
        super(connPool.getDataSource(), schemaName);
        this.hostConnection = connPool;
        // This is paired with the single decrement in release(), so each instance should be
        // released once.
        hostConnection.incrementRefCount();
    }

    public void release() {
        hostConnection.decrementRefCount();
    }

    void setJdbcOperations(F9JdbcOperations jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }
}
