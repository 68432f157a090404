/*
 * Passes every message arriving at the activity's reply Messenger to handleReply, on the looper
 * this handler was created with.
 */
package com.alvelor.mpastore;

import android.os.Handler;
import android.os.Message;

final class StoreActivityHandler extends Handler {
	final StoreActivity activity;

	StoreActivityHandler(StoreActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.handleReply(msg);
	}
}
