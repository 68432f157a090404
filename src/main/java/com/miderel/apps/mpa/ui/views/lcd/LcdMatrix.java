package com.miderel.apps.mpa.ui.views.lcd;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A LcdMatrix holds the characters shown on the screen and their display
 * styles; the MatrixLcdScreenRenderer draws it.
 */
public final class LcdMatrix implements Parcelable {

	private static final String TAG = LcdMatrix.class.getSimpleName();
	
	public static final Parcelable.Creator CREATOR = new LcdMatrixCreator();
	
	int rows;
	int cols;
	
	StringBuilder[] rowText;
	byte[][] rowStyles;
	
	private List listeners;
	
	int batchDepth = 0;
	
	/**
	 * Creates an empty matrix for LcdMatrixCreator, which fills in rows, cols and the arrays
	 * directly. The listener list starts empty.
	 */
	LcdMatrix() {
		listeners = new ArrayList();
	}
	
	/**
	 * Returns the length of the text without the ` ~ _ style control
	 * characters.
	 */
	public static int textLength(String text) {
		// Example: "`AB_C_" gives 3. Any ` ~ or _ counts as a control character, so these
		// characters can never be shown.
		return text.replaceAll("\\`", "")
				   .replaceAll("\\~", "")
				   .replaceAll("\\_", "")
				   .length();
	}
	
	public LcdMatrix(LcdScreenModel model) {
		listeners = new ArrayList();
		this.rows = model.getRows();
		this.cols = model.getColumns();
		this.rowText = new StringBuilder[rows];
		for (int i = 0; i < this.rowText.length; i++) {
			this.rowText[i] = new StringBuilder(cols);
			// setLength fixes each row at exactly cols chars, which setCharAt relies on. clear()
			// below then replaces the filler with spaces.
			this.rowText[i].setLength(cols);
		}
		this.rowStyles = new byte[rows][cols];
		clear();
		
		writeCentered(1, "Made in China");
		
		// Gives a six-digit number from 899999 to 999998.
		String serial = "" + (new Random().nextInt(100000) + 899999);
		writeCentered(2, serial);
	}
	
	private void putChar(int row, int col, char ch, int style) {
		// Out-of-range positions are logged and dropped instead of throwing.
		if (row < 0 || row >= rows || col < 0 || col >= cols) {
			Log.w(TAG, "Invalid row/col: " + row + "," + col + " for char: " + ch);
		} else {
			this.rowText[row].setCharAt(col, ch);
			this.rowStyles[row][col] = (byte) style;
		}
	}
	
	private void notifyListeners() {
		// Inside a batch, changes are not reported. endBatch sends one notification at the end.
		if (batchDepth == 0) {
			Iterator iter = listeners.iterator();
			while (iter.hasNext()) { ((LcdMatrixListener) iter.next()).onMatrixChanged(this); }
		}
	}
	
	public char getChar(int row, int col) {
		return rowText[row].charAt(col);
	}
	
	public void clear() {
		for (int i = 0; i < rows; i++) {
			clearRow(i);
		}
		// clearRow already notifies for each row, so outside a batch listeners are called rows + 1
		// times.
		notifyListeners();
	}
	
	public void clearRow(int row) {
		for (int col = 0; col < cols; col++) {
			rowText[row].setCharAt(col, ' ');
			rowStyles[row][col] = 0;
		}
		notifyListeners();
	}
	
	public void write(int row, int startCol, String message) {
		
		// current display style
		int style = 0;
		
		int i = 0;
		while (i < message.length()) {
			// Each ` is a flashing/reverse lcd
			// Each ~ is a blinking/dead lcd
			// Each _ is an underlined lcd
			char ch = message.charAt(i);
			switch(ch) {
			case '`':
				// Style bits are 0x01 reverse, 0x02 blink and 0x04 underline. Each marker toggles
				// its bit, so a second marker turns it off again.
				style = style ^ 0x01;
				break;
			case '~':
				style = style ^ 0x02;
				break;
			case '_':
				style = style ^ 0x04;
				break;
			default: {
				// Characters past the last column are dropped. A negative start column still
				// reaches putChar, which logs it.
				if (startCol < cols) {
					putChar(row, startCol, ch, style);
					startCol++;
				}
			} break;
			}		
			i +=1;
		}
		notifyListeners();
	}
	
	public void writeCentered(int row, String message) {
		// Example: 24 columns and 13 visible chars give a pad of 5. Text longer than the row gives
		// a negative pad.
		int pad = (cols - textLength(message)) / 2;
		write(row, pad, message);
	}
	
	public void addListener(LcdMatrixListener listener) {
		listeners.add(listener);
	}
	
	public int getRows() {
		return rows;
	}
	
	public int getStyle(int row, int col) {
		return rowStyles[row][col];
	}
	
	public int getCols() {
		return cols;
	}
	
	
	/**
	 * The purpose of this batch is to disable the listener notifications. You wouldn't want
	 * to signal the renderer each time a byte of text is added while writing a screen message.
	 * 
	 * Batches can stack up - they increment a batch depth counter, so the depth counter is used
	 * to hold off notification until the batch depth is back to 0
	 */
	public void beginBatch() {
		batchDepth += 1;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void endBatch() {
		batchDepth -= 1;
		// The depth is clamped at 0, so an unmatched endBatch does not leave it negative, and it
		// still notifies.
		if (batchDepth <= 0) {
			batchDepth = 0;
			notifyListeners();
		}
	}
	
	/********************************************************
	 * 
	 * Parcelable implementation
	 * 
	 ********************************************************/

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rows);
		dest.writeInt(cols);
		for (int i = 0; i < rows; i++) {
			// Row strings are written first, then the styles cell by cell. LcdMatrixCreator reads
			// them back in the same order. Listeners are not written.
			dest.writeString(rowText[i].toString());
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				dest.writeByte(rowStyles[row][col]);
			}
		}
		dest.writeInt(this.batchDepth);
	}

}
