/*
 * Wraps another DataSource and reports to a shared DBConnectionState, per tenant, whether getting
 * a connection succeeded. Both getConnection overloads delegate to the target. They record true
 * when a connection comes back and false when the call throws, then rethrow the original
 * exception, so callers see the same outcome as without the wrapper.
 */
package com.syratec.db.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * A datasource that is monitoring the state of the connection.
 */

public class DBConnectionStateNotifyingDataSource extends DelegatingDataSource {

    private final DBConnectionState connectionState;

    private final long tenantId;

    public DBConnectionStateNotifyingDataSource(long tenantId, DataSource targetDataSource, DBConnectionState connectionState) {
        super(targetDataSource);
        this.tenantId = tenantId;
        this.connectionState = connectionState;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            Connection connection = super.getConnection();
            connectionState.updateConnectedState(tenantId, true);
            return connection;
        } catch (Exception e) {
            // The exception is rethrown unchanged after the failure is recorded. Java's precise
            // rethrow lets the method still declare only SQLException.
            connectionState.updateConnectedState(tenantId, false);
            throw e;
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        try {
            Connection connection = super.getConnection(username, password);
            connectionState.updateConnectedState(tenantId, true);
            return connection;
        } catch (Exception e) {
            connectionState.updateConnectedState(tenantId, false);
            throw e;
        }
    }


}
