/*
 * ViewVisitor step that hands the same MotionEvent to each visited view implementing Touchable,
 * and returns true for every view.
 */
package com.miderel.apps.mpa.ui.util;

import android.view.MotionEvent;
import android.view.View;

public final class TouchEventVisitor extends ViewVisitor {

	private final MotionEvent event;

	public TouchEventVisitor(MotionEvent event) {
		this.event = event;
	}

	@Override
	protected boolean visit(View view) {
		if (view instanceof Touchable) {
			view.onTouchEvent(event);
		}
		return true;
	}

}
