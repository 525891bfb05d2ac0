/*
 * Stand-in for the maker's com.re.common.ODBCAccess, which no registry serves.
 * Runs a callback on a connection taken from the DataSource it wraps, and closes the connection afterwards.
 */
package com.re.common;

import java.sql.Connection;

import javax.sql.DataSource;

public class ODBCAccess {

	@FunctionalInterface
	public interface Callback<T> {
		T call(Connection connection) throws Exception;
	}

	private final DataSource dataSource;

	public ODBCAccess(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public <T> T execute(Callback<T> callback) throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			return callback.call(connection);
		}
	}
}
