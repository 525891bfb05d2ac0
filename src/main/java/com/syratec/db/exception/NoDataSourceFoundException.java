package com.syratec.db.exception;

/**
 * Thrown when no datasource can be found or created for a tenant, a cluster or a database type.
 */
public class NoDataSourceFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoDataSourceFoundException(String message) {
		super(message);
	}
}
