/*
 * Rebuilds a BitmapLcdScreenRenderer from a parcel holding only its bitmap, read with Bitmap's
 * class loader. The result has no screen until LcdScreen.onRestoreInstanceState calls setScreen.
 */
package com.miderel.apps.mpa.ui.views.lcd;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

final class BitmapLcdScreenRendererCreator implements Parcelable.Creator {
	public BitmapLcdScreenRenderer readBitmapRenderer(Parcel in) {
		BitmapLcdScreenRenderer r = new BitmapLcdScreenRenderer();
		r.bitmap = in.readParcelable(Bitmap.class.getClassLoader()); 
		return r;
	}
	public BitmapLcdScreenRenderer[] newBitmapRendererArray(int size) {
		return new BitmapLcdScreenRenderer[size];
	}
	public Object createFromParcel(Parcel source) {
		return readBitmapRenderer(source);
	}
	public Object[] newArray(int size) {
		return newBitmapRendererArray(size);
	}
}
