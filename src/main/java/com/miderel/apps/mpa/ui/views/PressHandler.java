/*
 * Turns touch down and up into single onPress and onRelease calls, using the pad's pressed flag to
 * drop repeats; onTick and the hooks do nothing here.
 */
package com.miderel.apps.mpa.ui.views;

import android.view.MotionEvent;

public class PressHandler extends PadTouchHandler {

	public PressHandler(PadModel pad) {
		super(pad);
	}
	
	@Override
	public void onTick(long currentTimeMillis, int delta) {
	}
	
	protected void onPress(MotionEvent event) {
	}
	
	protected void onRelease(MotionEvent event) {
	}
	
	@Override
	public void onTouchDown(MotionEvent event) {
		if(!getPad().isPressed()) {
			// The pad is marked pressed before onPress runs, so the hook sees the new state.
			getPad().setPressed(true, event.getDownTime());
			onPress(event);
		}
	}

	@Override
	public void onTouchUp(MotionEvent event) {
		if(getPad().isPressed()) {
			getPad().setPressed(false, event.getDownTime());
			onRelease(event);
		}
	}
}
