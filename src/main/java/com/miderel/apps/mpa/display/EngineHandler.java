/*
 * Handler given to the engine; each message it receives is passed to
 * EngineController.dispatchMessage on the looper thread it was created on.
 */
package com.miderel.apps.mpa.display;

import android.os.Handler;
import android.os.Message;

final class EngineHandler extends Handler
{
	final EngineController controller;

	EngineHandler(EngineController controller)
	{
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg)
	{
		controller.dispatchMessage(msg);
	}
}
