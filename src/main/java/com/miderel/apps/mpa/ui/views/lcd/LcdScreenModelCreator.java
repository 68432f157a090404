package com.miderel.apps.mpa.ui.views.lcd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an LcdScreenModel from the single float written by writeToParcel. It starts with no
 * listeners.
 */
final class LcdScreenModelCreator implements Parcelable.Creator {
	public LcdScreenModel readModel(Parcel in) {
		LcdScreenModel m = new LcdScreenModel();
		// Writing the field directly skips setLightLevel, so there is no clamp and no
		// notification.
		m.lightLevel = in.readFloat();
		return m;
	}
	public LcdScreenModel[] newModelArray(int size) {
		return new LcdScreenModel[size];
	}
	public Object createFromParcel(Parcel source) {
		return readModel(source);
	}
	public Object[] newArray(int size) {
		return newModelArray(size);
	}
}
