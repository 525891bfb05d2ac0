package com.syratec.db.interceptor;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.interceptor.AbstractQueryReport;

/**
 * This is a modification on the tomcat jdbc interceptor
 * {@link AbstractQueryReport}.
 * <p>
 * The connection is discarded if a sql query fails.
 */
public class FailedQueryConnectionClosureInterceptor extends AbstractQueryReport {

    /**
     * This variable is in order to provide proper implementation of
     * reportFailedQuery as {@link AbstractQueryReport} does not provide the
     * connection that threw the exception.
     */
    private volatile PooledConnection connection;

    @Override
    public void reset(ConnectionPool parent, PooledConnection con) {
        super.reset(parent, con);
        connection = con;
    }

    /**
     * Marks the connection as discarded when a query fails
     */
    @Override
    protected String reportFailedQuery(String query, Object[] args, String name,
            long start, Throwable t) {
        PooledConnection pooledConnection = connection;
        if (pooledConnection != null) {
            pooledConnection.setDiscarded(true);
        }
        return super.reportFailedQuery(query, args, name, start, t);
    }

    @Override
    protected void prepareStatement(String sql, long time) {
        return;

    }

    @Override
    protected void prepareCall(String query, long time) {
        return;

    }

    @Override
    public void closeInvoked() {
        return;

    }

}
