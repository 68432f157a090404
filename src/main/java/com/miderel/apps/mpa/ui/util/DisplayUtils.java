/*
 * Static display helpers that convert between inches and pixels using the screen DPI, test whether
 * a window point lies inside a view, and extract the pointer index from a touch action.
 * DisplayMetrics are read once from the first Context passed in and cached in a static field for
 * all later calls.
 */
package com.miderel.apps.mpa.ui.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public abstract class DisplayUtils {
	
	/**
	 * Filled on first use and never refreshed, so later Contexts or display changes do not affect
	 * it.
	 */
	private static DisplayMetrics displayMetrics = null;

	public static int inchesToPixelsX(Context context, float inches) {
		return (int) (getDisplayMetrics(context).xdpi * inches);
	}

	public static int getPointerIndex(MotionEvent event) {
		// Bits 8-15 of the action hold the index; action 0x0105, a second finger going down, gives
		// 1.
		return (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
				>> MotionEvent.ACTION_POINTER_ID_SHIFT;
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context) {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		}
		return displayMetrics;
	}
	
	/**
	 * eventX and eventY must be window coordinates to match getLocationInWindow; Rect.contains
	 * excludes the right and bottom edges.
	 */
	public static boolean isInside(View view, int eventX, int eventY) {
		final int[] loc = new int[2];
		view.getLocationInWindow(loc);
		Rect rect = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
		return rect.contains(eventX, eventY);
	}

	public static float getScreenHeightInches(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Uses pixelsToInches, which divides by the horizontal DPI even for this vertical size.
		return pixelsToInches(context, windowManager.getDefaultDisplay().getHeight());
	}

	public static int inchesToPixelsY(Context context, float inches) {
		return (int) (getDisplayMetrics(context).ydpi * inches);
	}

	public static float getScreenWidthInches(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return pixelsToInches(context, windowManager.getDefaultDisplay().getWidth());
	}
	
	public static float pixelsToInches(Context context, float pixels) {
		return pixels / getDisplayMetrics(context).xdpi;
	}

	public static float pixelsToWholeInches(Context context, float pixels) {
		// Truncates toward zero and returns the result as a float; 500 px at 160 dpi gives 3.125,
		// returned as 3.0.
		return (int) (pixels / getDisplayMetrics(context).xdpi);
	}

}
