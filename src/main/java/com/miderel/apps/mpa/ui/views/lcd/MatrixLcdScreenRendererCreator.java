package com.miderel.apps.mpa.ui.views.lcd;

import android.os.Parcel;
import android.os.Parcelable;

final class MatrixLcdScreenRendererCreator implements Parcelable.Creator {
	/**
	 * Reads values in the order writeToParcel writes them: the matrix, the blink flag as 1 or 0,
	 * then the counter. Any other integer for the flag reads as off.
	 */
	public MatrixLcdScreenRenderer readMatrixRenderer(Parcel in) {
		MatrixLcdScreenRenderer r = new MatrixLcdScreenRenderer();
		// The matrix is read with its own class loader. The renderer's screen stays null until
		// LcdScreen calls setScreen.
		r.matrix = in.readParcelable(LcdMatrix.class.getClassLoader());
		r.blinkOn = in.readInt() == 1;
		r.blinkCounter = in.readInt();
		return r;
	}
	public MatrixLcdScreenRenderer[] newMatrixRendererArray(int size) {
		return new MatrixLcdScreenRenderer[size];
	}
	public Object createFromParcel(Parcel source) {
		return readMatrixRenderer(source);
	}
	public Object[] newArray(int size) {
		return newMatrixRendererArray(size);
	}
}
