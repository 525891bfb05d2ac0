/*
 * Hands out connections from a wrapped F9DataSource, calling setCatalog with the configured schema
 * name on each one before returning it. The log writer and login timeout can be set on this
 * object; until they are, the getters return the host data source's values. The parent logger,
 * unwrap and isWrapperFor checks defer to the host, after unwrap and isWrapperFor first check this
 * object's own type.
 */
package com.syratec.db.tomcat;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F9TenantDataSource implements DataSource{
	private static final Logger LOGGER = LoggerFactory.getLogger(F9TenantDataSource.class);

	private final String schemaName;

	private final F9DataSource hostConnection;

	private volatile PrintWriter logWriter = null;

	/**
	 * Integer.MIN_VALUE means "not set", so getLoginTimeout falls back to the host until a value
	 * is stored.
	 */
	private volatile int loginTimeout = Integer.MIN_VALUE;

	public F9TenantDataSource(F9DataSource hostConnection, String schemaName){
		this.hostConnection = hostConnection;
		this.schemaName = schemaName;
	}

	/**
	 * Does nothing for a null connection or a null schema name. If setCatalog fails, the
	 * connection is closed before the exception is rethrown, so the caller never receives a
	 * connection with the wrong catalog.
	 */
	private void setSchema(Connection connection) throws SQLException{
		if(connection != null && schemaName != null){
			try{
				connection.setCatalog(this.schemaName);
			} catch (java.sql.SQLException exception){
				closeSilently(connection);
				throw exception;
			}
		}
	}

	/**
	 * Close failures are only logged, so the setCatalog exception is the one that reaches the
	 * caller.
	 */
	private void closeSilently(Connection connection){
		try {
			connection.close();
		} catch (SQLException ex){
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	@Override
	public Connection getConnection() throws SQLException{
		Connection connection = this.hostConnection.getConnection();
		setSchema(connection);
		LOGGER.debug("Fetching connection for {} and schema name {}", this.hostConnection.getDatasourceType(), this.schemaName);
		return connection;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException{
		Connection connection = this.hostConnection.getConnection(username, password);
		setSchema(connection);
		LOGGER.debug("Fetching connection for {} and schema name {}", this.hostConnection.getDatasourceType(), this.schemaName);
		return connection;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException{
		PrintWriter result = this.logWriter;
		return result != null ? result : this.hostConnection.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException{
		this.logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException{
		this.loginTimeout = seconds;
	}

	@Override
	public int getLoginTimeout() throws SQLException{
		int result = this.loginTimeout;
		// If the timeout was never set, the host's value is returned; a stored 0 is returned as 0,
		// because only MIN_VALUE triggers the fallback.
		return result != Integer.MIN_VALUE ? result : this.hostConnection.getLoginTimeout();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException{
		return this.hostConnection.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException{
		// Checks this wrapper's own type first, so asking for DataSource returns this object
		// rather than the host.
		if(iface.isInstance(this)){
			return iface.cast(this);
		} else {
			return this.hostConnection.unwrap(iface);
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException{
		return iface.isInstance(this) || this.hostConnection.isWrapperFor(iface);
	}
}
