package com.alvelor.mpastore;

/**
 * Indicates that a request to the store failed. It can mean that the request
 * could not be sent or that the store's servers returned an incorrect response
 * (or a valid response but without the required fields).
 * 
 */
public class StoreRequestFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoreRequestFailedException() {
		super();
	}

	public StoreRequestFailedException(String detailMessage) {
		super(detailMessage);
	}

	public StoreRequestFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public StoreRequestFailedException(Throwable throwable) {
		super(throwable);
	}
}
