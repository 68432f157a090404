package com.miderel.apps.mpa.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miderel.apps.mpa.ui.util.DisplayUtils;

/**
 * A wheel seen edge-on: dragging along its long side turns it one step per ridge passed, and each
 * step goes to its WrappingCounter, whose value is the ridge phase drawn.
 */
public class EdgeWheel extends View implements WrappingCounterListener {

	/** Steps from one ridge to the next: the counter wraps once per ridge. */
	private static final int STEPS_PER_RIDGE = 4;

	/** Finger travel per step, in inches. */
	private static final float STEP_INCHES = 0.1f;

	private final WrappingCounter counter = new WrappingCounter(STEPS_PER_RIDGE);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int stepPixels;
	private float lastPosition;
	private float travel;

	public EdgeWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		stepPixels = Math.max(1, DisplayUtils.inchesToPixelsY(context, STEP_INCHES));
		counter.addObserver(this);
	}

	public WrappingCounter getCounter() {
		return counter;
	}

	private boolean isVertical() {
		return getHeight() >= getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float position = isVertical() ? event.getY() : event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastPosition = position;
			travel = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			travel += position - lastPosition;
			lastPosition = position;
			int steps = (int) (travel / stepPixels);
			if (steps != 0) {
				travel -= steps * stepPixels;
				counter.add(steps);
			}
			break;
		}
		return true;
	}

	@Override
	public void onChanged(WrappingCounter wrappingCounter) {
		invalidate();
	}

	@Override
	public void onStepped(WrappingCounter wrappingCounter, int step) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF202020);
		paint.setColor(0xFF9A9A9A);
		paint.setStrokeWidth(Math.max(2, stepPixels / 4));
		boolean vertical = isVertical();
		int length = vertical ? getHeight() : getWidth();
		// the ridges move one step with each step of the counter
		int spacing = STEPS_PER_RIDGE * stepPixels;
		for (int p = counter.getValue() * stepPixels; p < length; p += spacing) {
			if (vertical) {
				canvas.drawLine(0, p, getWidth(), p, paint);
			} else {
				canvas.drawLine(p, 0, p, getHeight(), paint);
			}
		}
	}
}
