/*
 * Rebuilds SequenceDefinition objects from a Parcel for Android's Parcelable machinery, with
 * createFromParcel and newArray delegating to readDefinition and newDefinitionArray. A Parcel is
 * read strictly in sequence, so whatever writes a definition must write id, title, length in bars
 * and audio file in exactly that order.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.os.Parcel;
import android.os.Parcelable;

final class SequenceDefinitionCreator implements Parcelable.Creator<SequenceDefinition> {
    @Override
    public SequenceDefinition createFromParcel(Parcel source) {
        return readDefinition(source);
    }

    public SequenceDefinition readDefinition(Parcel source) {
        long id = source.readLong();
        String title = source.readString();
        int lengthBars = source.readInt();
        String audioFile = source.readString();

        return new SequenceDefinition(id, title, lengthBars, audioFile);
    }

    @Override
    public SequenceDefinition[] newArray(int size) {
        return newDefinitionArray(size);
    }

    public SequenceDefinition[] newDefinitionArray(int size) {
        return new SequenceDefinition[size];
    }
}
