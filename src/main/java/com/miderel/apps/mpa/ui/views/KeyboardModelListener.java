package com.miderel.apps.mpa.ui.views;

public interface KeyboardModelListener {

	public abstract void onBaseNoteChanged(KeyboardModel keyboardmodel);

	public abstract void onKeysChanged(KeyboardModel keyboardmodel);

	/**
	 * i is the key index and j its note, baseNote + i.
	 */
	public abstract void onKeyPressed(KeyboardModel keyboardmodel, int i, int j);

	public abstract void onKeyReleased(KeyboardModel keyboardmodel, int i, int j);
}
