/*
 * Forwards each message delivered on its looper to the owning ModelThread's handleMessage.
 */
package com.miderel.apps.mpa.engine.model;

import android.os.Handler;
import android.os.Message;

final class ModelHandler extends Handler {

	final ModelThread owner;

	ModelHandler(ModelThread owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.handleMessage(msg);
	}
}
