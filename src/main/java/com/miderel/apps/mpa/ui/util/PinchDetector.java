/*
 * Recognises two-finger pinches from a view's MotionEvent stream and reports them to a
 * PinchListener. When a second finger lands and neither finger lies within the system edge slop of
 * the screen border, onPinchStart decides whether scaling begins. Otherwise the detector waits
 * through moves until both fingers leave the border band. While scaling, each move recomputes
 * deltas, focus, time and pressure from the start and current events, and the listener reads spans
 * and the scale factor through lazy getters. Cancel or a finger lifting ends the gesture.
 */
package com.miderel.apps.mpa.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class PinchDetector {
	private final Context context;
	private final PinchListener listener;
	/**
	 * Scaled system edge slop in pixels; raw positions closer than this to any screen edge count
	 * as in the edge band.
	 */
	private final float edgeSlop;
	private float startSpan;
	private float startDeltaX;
	private float startDeltaY;
	private float startPressure;
	private MotionEvent startEvent;
	/**
	 * currentSpan, startSpan and scaleFactor use -1 to mean not yet computed since the last
	 * updateState.
	 */
	private float currentSpan;
	/**
	 * Focus is in view-local coordinates; it is -1 while both fingers sit in the edge band.
	 */
	private float focusX;
	private float focusY;
	private float scaleFactor;
	private float deltaX;
	private float deltaY;
	/**
	 * scaling selects which half of onTouchEvent runs; edgeCheck means a second finger is down but
	 * a pinch waits on the edge band.
	 */
	private boolean scaling;
	private boolean edgeCheck;
	/**
	 * Screen size minus edge slop, set on each second-finger down; raw positions beyond it lie in
	 * the edge band.
	 */
	private float maxX;
	private float maxY;
	private long timeDelta;
	private float currentPressure;
	private MotionEvent currentEvent;

	public PinchDetector(Context context, PinchListener listener) {
		ViewConfiguration config = ViewConfiguration.get(context);
		this.context = context;
		this.listener = listener;
		this.edgeSlop = config.getScaledEdgeSlop();
	}
	
	/**
	 * Screen x of the pointer at the given index, found by adding pointer 0's raw-minus-local
	 * offset to that pointer's local x; raw 150, local 50 and pointer-1 local 200 give 300.
	 */
	private static float rawPointerX(MotionEvent event, int pointerId) {
		return event.getRawX() - event.getX() + event.getX(pointerId);
	}
	
	private static float rawPointerY(MotionEvent event, int pointerId) {
		return event.getRawY() - event.getY() + event.getY(pointerId);
	}
	
	/**
	 * Reads pointers 0 and 1 of both startEvent and the new event, so both must hold at least two
	 * pointers. Keeps a private copy of the event because the framework may recycle the one passed
	 * in.
	 */
	private void updateState(MotionEvent event) {
		if (currentEvent != null) {
			currentEvent.recycle();
		}
		currentEvent = MotionEvent.obtain(event);
		currentSpan = -1;
		startSpan = -1;
		scaleFactor = -1;
		float startEvent0X = startEvent.getX(0);
		float startEvent0Y = startEvent.getY(0);
		float startEvent1X = startEvent.getX(1);
		float startEvent1Y = startEvent.getY(1);
		float currentEvent0X = event.getX(0);
		float currentEvent0Y = event.getY(0);
		float currentEvent1X = event.getX(1);
		float currentEvent1Y = event.getY(1);
		float currentEventDeltaX = currentEvent1X - currentEvent0X;
		float currentEventDeltaY = currentEvent1Y - currentEvent0Y;
		startDeltaX = startEvent1X - startEvent0X;
		startDeltaY = startEvent1Y - startEvent0Y;
		deltaX = currentEventDeltaX;
		deltaY = currentEventDeltaY;
		// Midpoint of the two fingers; pointers at x 100 and 300 give focusX 200.
		focusX = 0.5f * currentEventDeltaX + currentEvent0X;
		focusY = 0.5f * currentEventDeltaY + currentEvent0Y;
		timeDelta = event.getEventTime() - startEvent.getEventTime();
		currentPressure = event.getPressure(0) + event.getPressure(1);
		startPressure = startEvent.getPressure(0) + startEvent.getPressure(1);
	}

	private void reset() {
		if (startEvent != null) {
			startEvent.recycle();
			startEvent = null;
		}
		if (currentEvent != null) {
			currentEvent.recycle();
			currentEvent = null;
		}
		edgeCheck = false;
		scaling = false;
	}

	/**
	 * Computed from the latest deltas on first call after updateState; deltas 30 and 40 give 50.
	 */
	public float getCurrentSpan() {
		if (currentSpan == -1) {
			currentSpan = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
		}
		return currentSpan;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Always true; every event is reported as consumed.
		boolean touchHandled = true;
		int action = event.getAction();
		if (!scaling) {
			boolean pointer0InEdge;
			boolean pointer1InEdge;
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				// Repeats the edge test on each move and starts the pinch on the first move where
				// neither finger is in the band.
				if (edgeCheck) {
					float pointer0RawX = event.getRawX();
					float pointer0RawY = event.getRawY();
					float pointer1RawX = rawPointerX(event, 1);
					float pointer1RawY = rawPointerY(event, 1);
					if (pointer0RawX < edgeSlop || pointer0RawY < edgeSlop || pointer0RawX > maxX
							|| pointer0RawY > maxY) {
						pointer0InEdge = true;
					} else {
						pointer0InEdge = false;
					}
					if (pointer1RawX < edgeSlop || pointer1RawY < edgeSlop || pointer1RawX > maxX
							|| pointer1RawY > maxY) {
						pointer1InEdge = true;
					} else {
						pointer1InEdge = false;
					}
					if (pointer0InEdge && pointer1InEdge) {
						focusX = -1;
						focusY = -1;
					} else if (pointer0InEdge) {
						focusX = event.getX(1);
						focusY = event.getY(1);
					} else if (pointer1InEdge) {
						focusX = event.getX(0);
						focusY = event.getY(0);
					} else {
						edgeCheck = false;
						scaling = listener.onPinchStart(this);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Screen bounds are read on each second-finger down, so a rotation between
				// gestures is picked up.
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				maxX = displayMetrics.widthPixels - edgeSlop;
				maxY = displayMetrics.heightPixels - edgeSlop;
				// Clears any earlier gesture state before the new start event is stored.
				reset();
				startEvent = MotionEvent.obtain(event);
				timeDelta = 0;
				updateState(event);
				float pointer0RawX = event.getRawX();
				float pointer0RawY = event.getRawY();
				float pointer1RawX = rawPointerX(event, 1);
				float pointer1RawY = rawPointerY(event, 1);
				if (pointer0RawX < edgeSlop || pointer0RawY < edgeSlop || pointer0RawX > maxX
						|| pointer0RawY > maxY) {
					pointer0InEdge = true;
				} else {
					pointer0InEdge = false;
				}
				if (pointer1RawX < edgeSlop || pointer1RawY < edgeSlop || pointer1RawX > maxX
						|| pointer1RawY > maxY) {
					pointer1InEdge = true;
				} else {
					pointer1InEdge = false;
				}
				if (pointer0InEdge && pointer1InEdge) {
					focusX = -1;
					focusY = -1;
					edgeCheck = true;
				} else if (pointer0InEdge) {
					focusX = event.getX(1);
					focusY = event.getY(1);
					edgeCheck = true;
				} else if (pointer1InEdge) {
					focusX = event.getX(0);
					focusY = event.getY(0);
					edgeCheck = true;
				} else {
				    scaling = listener.onPinchStart(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (edgeCheck) {
					// Pointer index sits in bits 8-15. Focus moves to the finger that stays down, and
					// the edge wait ends, since one finger cannot pinch.
					int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
							>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

					int id;
					if (pointerIndex == 0) {
						id = 1;
					} else {
						id = 0;
					}

					focusX = event.getX(id);
					focusY = event.getY(id);
					reset();
				}
			}
		} else {
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				updateState(event);
				// Moves whose combined pressure has fallen to 67% or less of the start's are not
				// reported; a start sum of 1.0 and a current sum of 0.6 give 0.6, so onPinch is
				// skipped.
				if (currentPressure / startPressure > 0.67f) {
					// Returning true makes this event the new start, so later scale factors are
					// relative to this step rather than to the pinch start.
					if (listener.onPinch(this)) {
						startEvent.recycle();
						startEvent = MotionEvent.obtain(event);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The POINTER_UP event still holds both pointers, so the last span and deltas are
				// recomputed; reset clears only the events and flags, leaving these values
				// readable.
				updateState(event);
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				int id;
				if (pointerIndex == 0) {
					id = 1;
				} else {
					id = 0;
				}

				focusX = event.getX(id);
				focusY = event.getY(id);

				reset();
			}
		}
		return touchHandled;
	}

	public float getStartSpan() {
		if (startSpan == -1) {
			startSpan = FloatMath.sqrt(startDeltaX * startDeltaX + startDeltaY * startDeltaY);
		}
		return startSpan;
	}

	/**
	 * Ratio of the current span to the start span; a start span of 100 and a current span of 50
	 * give 0.5.
	 */
	public float getScaleFactor() {
		if (scaleFactor == -1) {
			scaleFactor = getCurrentSpan() / getStartSpan();
		}
		return scaleFactor;
	}

}
