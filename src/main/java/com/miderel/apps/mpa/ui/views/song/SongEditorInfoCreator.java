/*
 * Rebuilds SongEditorInfo from a Parcel, with createFromParcel and newArray delegating to
 * readEditorInfo and newEditorInfoArray. Name, tempo and the sequence list are read in that fixed
 * order, which must match the order of the write side.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.os.Parcel;
import android.os.Parcelable;

final class SongEditorInfoCreator implements Parcelable.Creator<SongEditorInfo> {
    @Override
    public SongEditorInfo createFromParcel(Parcel source) {
        return readEditorInfo(source);
    }

    public SongEditorInfo readEditorInfo(Parcel source) {
        // The list's elements are unparcelled with this class loader so that the app's own
        // Parcelable classes can be found.
        ClassLoader classLoader = SongEditorInfo.class.getClassLoader();

        SongEditorInfo result = new SongEditorInfo();
        result.name = source.readString();
        result.tempo = source.readFloat();
        result.sequences = source.readArrayList(classLoader);

        return result;
    }

    @Override
    public SongEditorInfo[] newArray(int size) {
        return newEditorInfoArray(size);
    }

    public  SongEditorInfo[] newEditorInfoArray(int size) {
        return new SongEditorInfo[size];
    }
}
