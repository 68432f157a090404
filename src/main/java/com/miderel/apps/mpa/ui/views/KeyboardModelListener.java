package com.miderel.apps.mpa.ui.views;

public interface KeyboardModelListener {

	public abstract void onBaseNoteChanged(KeyboardModel keyboardModel);

	public abstract void onKeysChanged(KeyboardModel keyboardModel);

	/**
	 * key is the key index and note its note, baseNote + key.
	 */
	public abstract void onKeyPressed(KeyboardModel keyboardModel, int key, int note);

	public abstract void onKeyReleased(KeyboardModel keyboardModel, int key, int note);
}
