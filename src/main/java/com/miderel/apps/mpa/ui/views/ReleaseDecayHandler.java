/*
 * Sets the pad to 1 on press and, after release, lowers it on each tick by delta / 1000 /
 * releaseTime until it snaps to 0 below 0.01, e.g. 0.02 per tick for delta 20 and releaseTime 1.
 */
package com.miderel.apps.mpa.ui.views;

import android.view.MotionEvent;

public class ReleaseDecayHandler extends PressHandler {
	private boolean releasing;
	private float releaseTime;
	
	public ReleaseDecayHandler(PadModel pad, float releaseTime) {
		super(pad);
		releasing = false;
		this.releaseTime = releaseTime;
	}
	
	@Override
	public void onTick(long currentTime, int delta) {
		if(releasing) {
			PadModel pad = getPad();
			
			if(pad.getValue() <= 0.01F) {
				pad.setValue(0.0F);
				releasing = false;
			}
			else {
				float decayStep = delta / 1000F / releaseTime;
				pad.setValue(pad.getValue() - decayStep);
			}
		}
	}

	@Override
	public void onPress(MotionEvent event) {
		// A new press stops any decay in progress.
		releasing = false;
		getPad().setValue(1.0F);
	}
	
	@Override
	public void onRelease(MotionEvent event) {
		releasing = true;
	}
}
