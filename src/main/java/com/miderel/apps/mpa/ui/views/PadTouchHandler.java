/*
 * Base for handlers that link touches to a PadModel. Each one registers with the shared Clock when
 * constructed, so it gets onTick calls from then on; subclasses supply onTouchDown and onTouchUp.
 */
package com.miderel.apps.mpa.ui.views;

import android.view.MotionEvent;

import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.touch.ClockListener;

public abstract class PadTouchHandler implements ClockListener {
	private PadModel pad;
	
	public PadTouchHandler(PadModel pad) {
		this.pad = pad;
		Clock.getInstance().addListener(this);
	}
	
	protected final PadModel getPad() {
		return pad;
	}
	
	
	public abstract void onTouchDown(MotionEvent event);
	public abstract void onTouchUp(MotionEvent event);
}
