package com.miderel.apps.mpa.ui.views.lcd;

import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.touch.ClockListener;

/**
 * A clock listener that raises the model's light level to full over five seconds. It starts only
 * if the level was below 1 at construction and stops once the level reaches 1.
 */
public final class LightLevelFader implements ClockListener {

	private LcdScreenModel model;
	
	private boolean fading = false;
	
	public LightLevelFader(LcdScreenModel model) {
		this.model = model;
		
		if (model.getLightLevel() < 1f) {
			fading = true;
		}
		Clock.getInstance().addListener(this);
	}
	
	public void onTick(long now, int elapsedMillis) {
		if (fading) {
			if (model.getLightLevel() >= 1f) {
				fading = false;
			} else {
				// Example: a 50 ms tick adds 0.01, so going from 0 to 1 takes 5000 ms.
				// setLightLevel clamps any overshoot.
				float delta = elapsedMillis / 1000f / 5f; // 5 seconds.
				model.setLightLevel(delta + model.getLightLevel());
			}
		}
	}
}
