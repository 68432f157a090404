/*
 * Receives the absolute note, octave * 12 + pitch, each time a Keyboard key goes down.
 */
package com.miderel.apps.mpa.ui.views;

public interface NotePressedListener {

	public abstract void onNotePressed(int note);
}
