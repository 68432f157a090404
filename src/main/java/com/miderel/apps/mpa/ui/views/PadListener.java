/*
 * Callbacks from PadModel: onNameChanged on a rename, and onStateChanged after any change to name,
 * value or pressed state.
 */
package com.miderel.apps.mpa.ui.views;

public interface PadListener {
	public abstract void onNameChanged(PadModel padmodel);

	public abstract void onStateChanged(PadModel padmodel);
}
