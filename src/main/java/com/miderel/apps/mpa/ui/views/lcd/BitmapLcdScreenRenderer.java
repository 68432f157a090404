/*
 * Draws a single Bitmap, at its natural size, with its top-left corner at the top-left of the
 * screen's text area. setBitmap stores the image and repaints the screen. Parceling writes only
 * the bitmap; BitmapLcdScreenRendererCreator rebuilds the renderer, and LcdScreen reattaches the
 * screen afterwards.
 */
package com.miderel.apps.mpa.ui.views.lcd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapLcdScreenRenderer extends LcdScreenRenderer {
	
	public static final Parcelable.Creator CREATOR = new BitmapLcdScreenRendererCreator();

	Bitmap bitmap = null;
	
	/**
	 * Used only by the creator: the screen stays null until setScreen is called.
	 */
	BitmapLcdScreenRenderer() {
		super(null);
	}
	
	public BitmapLcdScreenRenderer(LcdScreen screen) {
		super(screen);
	}
	
	@Override
	public void onTick(long now, int elapsedMillis) {
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The screen must already be set, or this call throws.
		this.screen.invalidate();
	}

	@Override
	protected void drawContent(Canvas canvas) {
		// With no bitmap, only the screen's background shows.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 
							  this.screen.getTextArea().left, 
							  this.screen.getTextArea().top, 
							  null); 
		}
	}
	
	/********************************************************
	 * 
	 * Parcelable implementation
	 * 
	 ********************************************************/
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(bitmap, flags);
	}

}
