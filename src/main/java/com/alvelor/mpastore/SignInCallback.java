/*
 * Turns a sign-in outcome into session messages: a store error code is sent as message 20001 under
 * errorCode, and the reply's authToken as message 20010 under authToken.
 */
package com.alvelor.mpastore;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

final class SignInCallback extends StoreErrorCallback {
	final SignInTask task;

	SignInCallback(SignInTask task) {
		super(task.service);
		this.task = task;
	}

	@Override
	public void onResponseError(StoreResponseErrorException e) {
		Message failed = Message.obtain(null, 20001);
		failed.getData().putString("errorCode", e.getErrorCode());
		task.service.session.send(failed);
	}

	@Override
	public void onSuccess(JSONObject responseBody)
			throws StoreRequestFailedException {
		String authToken;
		try {
			authToken = responseBody.getString("authToken");
			Message authorized = Message.obtain(null, 20010);
			authorized.getData().putString("authToken", authToken);
			task.service.session.send(authorized);
		} catch (JSONException e) {
			// A body lacking a string authToken sends nothing here and is rethrown as a failed
			// request.
			throw new StoreRequestFailedException(e);
		}
	}
}
