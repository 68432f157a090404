/*
 * Rebuilds an LcdMatrix by reading values in exactly the order LcdMatrix.writeToParcel writes
 * them: rows, cols, one string per row, rows times cols style bytes, then the batch depth. Any
 * change to either side must keep the two orders matched.
 */
package com.miderel.apps.mpa.ui.views.lcd;

import android.os.Parcel;
import android.os.Parcelable;

final class LcdMatrixCreator implements Parcelable.Creator {
	public LcdMatrix readMatrix(Parcel in) {
		LcdMatrix m = new LcdMatrix();
		m.rows = in.readInt();
		m.cols = in.readInt();
		m.rowText = new StringBuilder[m.rows];
		for (int i = 0; i < m.rows; i++) {
			String text = in.readString();
			// Each row is rebuilt from its saved string, so it keeps the saved length.
			m.rowText[i] = new StringBuilder(text);
		}
		m.rowStyles = new byte[m.rows][m.cols];
		for (int row = 0; row < m.rows; row++) {
			for (int col = 0; col < m.cols; col++) {
				m.rowStyles[row][col] = in.readByte();
			}
		}
		// A matrix saved mid-batch comes back still holding notifications until endBatch.
		m.batchDepth = in.readInt();
		return m;
	}
	public LcdMatrix[] newMatrixArray(int size) {
		return new LcdMatrix[size];
	}
	public Object createFromParcel(Parcel source) {
		return readMatrix(source);
	}
	public Object[] newArray(int size) {
		return newMatrixArray(size);
	}
}
