/*
 * Outcome hooks for one store request: reply body, store error code, failed request, or any other
 * throwable.
 */
package com.alvelor.mpastore;

import org.json.JSONObject;

public interface StoreCallback {
	void onSuccess(JSONObject responseBody) throws StoreRequestFailedException;

	void onResponseError(StoreResponseErrorException e);

	void onFailure(Throwable e);

	void onRequestFailed(StoreRequestFailedException e);
}
