package com.miderel.apps.mpa.ui.views.lcd;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Draws an LcdMatrix row by row, grouping neighbouring cells that share a style into one drawText
 * call. It flips a blink phase every 500 ms of clock time. Matrix changes and blink flips both
 * repaint the screen. Parceling saves the matrix and the blink state;
 * MatrixLcdScreenRendererCreator restores them.
 */
public class MatrixLcdScreenRenderer extends LcdScreenRenderer implements LcdMatrixListener {

	public static final Parcelable.Creator CREATOR = new MatrixLcdScreenRendererCreator();

	boolean blinkOn = true;
	/**
	 * Milliseconds gathered since the last blink flip.
	 */
	int blinkCounter = 0;
	
	LcdMatrix matrix;
	
	@Override
	public void onTick(long now, int elapsedMillis) {
		blinkCounter += elapsedMillis;
		if (blinkCounter >= 500) {
			this.blinkOn = !blinkOn;
			// Resetting to 0 drops any excess over 500 ms, so the phase lengths can drift
			// slightly.
			blinkCounter = 0;
			screen.invalidate();
		}
	}
	
	/**
	 * Used only by the creator, which sets the matrix and blink state. The screen is set later
	 * through setScreen.
	 */
	MatrixLcdScreenRenderer() {
		super(null);
	}
	
	public MatrixLcdScreenRenderer(LcdScreen screen) {
		super(screen);
		// The matrix takes its rows and columns from the screen's model.
		this.matrix = new LcdMatrix(screen.getModel());
		this.matrix.addListener(this);
	}
	
	public LcdMatrix getMatrix() { return matrix; }

	@Override
	protected void drawContent(Canvas canvas) {
		
		for (int row = 0; row < matrix.getRows(); row++) {
			
			float rowY = screen.rowY(row);
			float x = screen.columnX(0);
			
			// draw each run of characters that share a style in one call
			int col = 0;
			// Splits each row into runs of equal style. Example: styles 0,0,1,1,0 give three runs,
			// covering columns 0 to 1, 2 to 3 and 4.
			while (col < matrix.getCols()) {

				int style = matrix.getStyle(row, col);
				StringBuilder substring = new StringBuilder();
				
				while (col < matrix.getCols() &&
					   matrix.getStyle(row, col) == style) {
					
					char ch = matrix.getChar(row, col);
					substring.append(ch);
					col++;
				}
				
				boolean reverse = (style & 0x01) != 0;
				boolean blink = (style & 0x02) != 0;
				boolean underline = (style & 0x04) != 0;
				// Only styles with the blink bit set follow the blink phase; all others always
				// show.
				boolean blinkVisible = blink ? this.blinkOn : true;
				String text = substring.toString();
				screen.drawText(canvas, text, x, rowY, reverse, blinkVisible, underline);
				
				// The next run starts at the grid column rather than at drawText's returned x, so
				// runs stay aligned to the columns.
				x = screen.columnX(col);
			}
		}
	}
	
	public void onMatrixChanged(LcdMatrix matrix) {
		screen.invalidate();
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
		dest.writeParcelable(this.matrix, flags);
		dest.writeInt(this.blinkOn ? 1 : 0);
		dest.writeInt(this.blinkCounter);
	}
}
