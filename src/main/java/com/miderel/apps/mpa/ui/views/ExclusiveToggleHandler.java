/*
 * Makes the pads in one HandlerRegistry act as a toggle group in which one pad at a time is
 * sustained. Pressing the selected pad drops its sustain so it decays. Pressing another pad clears
 * sustain and selection on every other member, then sustains this one. super.onPress runs first,
 * so the Engine key is posted on every press.
 */
package com.miderel.apps.mpa.ui.views;

import android.view.MotionEvent;

import com.miderel.apps.mpa.engine.Engine;

import java.util.Iterator;

public final class ExclusiveToggleHandler extends EngineTouchHandler {
	private final HandlerRegistry group;
	private boolean selected;

	public ExclusiveToggleHandler(PadModel pad, Engine engine, HandlerRegistry group) {
		super(pad, engine);
		selected = false;
		this.group = group;
	}

	@Override
	protected final void onPress(MotionEvent event) {
		super.onPress(event);
		
		if (selected) {
			setSustained(false);
			selected = false;
		}
		else {
			// deselect every other handler of the group
			for (Iterator<PadTouchHandler> iterator = group.getHandlers().iterator(); iterator.hasNext();) {
				PadTouchHandler handler = iterator.next();
				if (!handler.equals(this)) {
					// Every other member of the group must be an ExclusiveToggleHandler, or this
					// cast throws ClassCastException.
					ExclusiveToggleHandler exclusiveToggleHandler = (ExclusiveToggleHandler) handler;
					exclusiveToggleHandler.setSustained(false);
					exclusiveToggleHandler.selected = false;
				}
			}

			setSustained(true);
			selected = true;
		}
	}

	@Override
	protected final void onRelease(MotionEvent event) {
		super.onRelease(event);
	}
}
