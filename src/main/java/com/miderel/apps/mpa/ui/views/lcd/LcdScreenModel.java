package com.miderel.apps.mpa.ui.views.lcd;

import android.os.Parcel;
import android.os.Parcelable;

import com.miderel.libs.math.MathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the screen's light level, clamped to 0 to 1, and fixed layout constants: 24 columns, 5
 * rows and a grid width of 10. Listeners hear only real changes of the level. Only the light level
 * is parceled, because the layout values are constants.
 */
public final class LcdScreenModel implements Parcelable {
	
	public static final Parcelable.Creator CREATOR = new LcdScreenModelCreator();
	
	/**
	 * LcdScreen divides the text-area width by this value to size the primary font.
	 */
	private final int gridWidth = 10;
	
	private final int gridSpacing = 2;
	
	private final int columns = 24;
	
	private final int rows = 5;
	
	float lightLevel = 0f;
	
	private List listeners;
	
	public LcdScreenModel() {
		listeners = new ArrayList();
	}
	
	private void notifyListeners() {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			((LcdScreenModelListener) iter.next()).onModelChanged(this);
		}
	}
	
	public float getLightLevel() { return lightLevel; }
	
	public void setLightLevel(float lightLevel) {
		// Example: 1.3 becomes 1. Setting an equal value notifies no one, so overshooting fader
		// ticks at 1 are silent.
		lightLevel = MathUtils.clamp(lightLevel, 0f, 1f);
		if (lightLevel != this.lightLevel) {
			this.lightLevel = lightLevel;
			notifyListeners();
		}
	}
	
	public void addListener(LcdScreenModelListener l) {
		listeners.add(l);
	} 
	
	public final int getGridWidth() { return gridWidth; }
	
	public final int getColumns() { return columns; }
	
	public final int getRows() { return rows; }
	
	/********************************************************
	 * 
	 * Parcelable implementation
	 * 
	 ********************************************************/

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(this.lightLevel);
	}
}
