/*
 * Forwards edge-wheel steps to the engine as message 1280 with the step direction negated; value
 * changes alone are ignored.
 */
package com.miderel.apps.mpa.display;

import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.ui.views.WrappingCounter;
import com.miderel.apps.mpa.ui.views.WrappingCounterListener;

final class EdgeWheelListener implements WrappingCounterListener
{
	final EngineController controller;

	EdgeWheelListener(EngineController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onChanged(WrappingCounter counter)
	{
	}

	@Override
	public void onStepped(WrappingCounter counter, int dir)
	{
		// For example, a step with dir 1 posts -1.
		controller.engine.postMessage(EngineMessages.obtain(1280, -dir));
	}
}
