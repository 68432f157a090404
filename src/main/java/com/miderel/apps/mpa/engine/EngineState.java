package com.miderel.apps.mpa.engine;

import android.os.Message;

import java.io.Serializable;

/**
 * Interface implemented by states of {@link Engine}. Method {@link #handleMessage(Message)} returns true when it has
 * processed the message and false if it was ignored.
 * 
 */
public interface EngineState extends Serializable {

	/**
	 * Values returned by getEngineStateCode() of state data, e.g. ConfirmationState.Data returns
	 * STATE_CONFIRMATION.
	 */
	int STATE_PAD_TEST = 0;
	int STATE_MODE_SELECTION = 1;
	int STATE_PROGRAM = 2;
	int STATE_SAMPLE_LIST = 3;
	int STATE_SAMPLE_DECK = 4;
	int STATE_SLOT_ASSIGN = 5;
	int STATE_PROGRAM_ACTIVATION = 6;
	int STATE_PROGRAM_SELECTION = 7;
	int STATE_SAMPLE_LOADING = 8;
	int STATE_TRACK_RECORD_PREPARE = 9;
	int STATE_TRACK_RECORDING = 10;
	int STATE_SEQUENCE_PLAYBACK = 11;
	int STATE_TRACK_MANAGE = 12;
	int STATE_CONFIRMATION = 13;
	int STATE_SLOT_EDIT = 14;
	int STATE_KEYBOARD = 15;
	int STATE_KEYBOARD_SEQUENCE_PLAYBACK = 16;
	int STATE_SONG = 17;
	int STATE_SAMPLE_LIBRARY = 18;
	int STATE_FULL_SEQUENCE_PREPARE = 19;
	int STATE_GRID = 20;
	int STATE_SETTINGS_SEQUENCE_PLAYBACK = 21;

	/**
	 * Returns a copy of the state data.
	 */
	EngineStateData getDataClone();

	Engine getEngine();

	boolean handleMessage(Message msg);

	/**
	 * When true, pushing another state exits and removes this one, unless the push keeps the
	 * previous state.
	 */
	boolean isExitOnNext();

	/**
	 * Called when this state is entered, after the lower level is notified (its onLeave() is already called)
	 */
	void onEnter();

	/**
	 * Called when this state finally exits (and will not be coming back)
	 */
	void onExit();

	/**
	 * Called on hardware back button
	 */
	void onHardwareBack();

	/**
	 * Called when this state stops being the top state
	 */
	void onLeave();

	/**
	 * Called when this state is entered on top
	 */
	void onReturn(EngineState previousState);

	/**
	 * Engine calls this on every push with its exitAfter argument.
	 */
	void setExitOnNext(boolean exitOnNext);
}
