/*
 * Carries the errorCode string from a store errorMessage reply; it has no detail message or cause.
 */
package com.alvelor.mpastore;

public class StoreResponseErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public StoreResponseErrorException(String errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public final String getErrorCode() {
		return errorCode;
	}
}
