package com.miderel.apps.mpa.display;

import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.ui.views.NotePressedListener;

/**
 * Sends message 1650 to the engine with each note press, carrying the volume the keyboard reports.
 */
final class SliderListener implements NotePressedListener
{
	final EngineController controller;

	SliderListener(EngineController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onNotePressed(int volume)
	{
		controller.engine.postMessage(EngineMessages.obtain(1650, volume));
	}
}
