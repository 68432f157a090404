package com.alvelor.mpastore;

/**
 * Indicates that the requested operation cannot be completed due to invalid
 * arguments passed.
 * 
 */
public class InvalidStoreRequestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidStoreRequestException() {
		super();
	}

	public InvalidStoreRequestException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidStoreRequestException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidStoreRequestException(Throwable throwable) {
		super(throwable);
	}
}
