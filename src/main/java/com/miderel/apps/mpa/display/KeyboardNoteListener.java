package com.miderel.apps.mpa.display;

import com.miderel.apps.mpa.engine.EngineMessages;
import com.miderel.apps.mpa.ui.views.NotePressedListener;

/**
 * Sends message 1650 to the engine with each note press, carrying the note the keyboard reports.
 */
final class KeyboardNoteListener implements NotePressedListener
{
	final EngineController controller;

	KeyboardNoteListener(EngineController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onNotePressed(int note)
	{
		controller.engine.postMessage(EngineMessages.obtain(1650, note));
	}
}
