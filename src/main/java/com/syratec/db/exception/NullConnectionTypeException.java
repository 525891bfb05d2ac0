package com.syratec.db.exception;

/**
 * Thrown when a DAO is requested without a connection type.
 */
public class NullConnectionTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NullConnectionTypeException(String message) {
		super(message);
	}
}
