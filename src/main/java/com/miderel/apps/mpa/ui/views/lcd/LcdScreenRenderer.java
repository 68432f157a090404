package com.miderel.apps.mpa.ui.views.lcd;

import android.graphics.Canvas;
import android.os.Parcelable;

import com.miderel.apps.mpa.ui.touch.Clock;
import com.miderel.apps.mpa.ui.touch.ClockListener;

/** 
 * 
 * The renderer is the thing that does the painting of the information on the screen.
 * 
 * There are 2 renderer types: BitmapLcdScreenRenderer, which draws a bitmap,
 * and MatrixLcdScreenRenderer, which draws the characters of a LcdMatrix.
 * 
 */
public abstract class LcdScreenRenderer implements Parcelable, ClockListener {

	protected LcdScreen screen;
	
	protected LcdScreenRenderer(LcdScreen screen) {
		// Every renderer registers with the shared Clock when it is built. This includes the
		// no-argument ones made while unparcelling, which have no screen yet.
		Clock.getInstance().addListener(this);
		this.screen = screen;
	}
	
	/**
	 * @param canvas The canvas on which to draw the content.
	 */
	protected abstract void drawContent(Canvas canvas);
	
	/* package */ void setScreen(LcdScreen screen) {
		// Needed after unparcelling, because the screen is not part of the parcel.
		this.screen = screen;
	}
}
