/*
 * Bundles a song's name, tempo and list of SequenceDefinitions so they can be passed through a
 * Parcel. Fields are package-private so same-package code can fill an instance made with the
 * no-arg constructor.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SongEditorInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new SongEditorInfoCreator();

    String name;
    float tempo;
    List sequences = new ArrayList();

    SongEditorInfo() {

    }

    public SongEditorInfo(String name, float tempo) {
        this.name = name;
        this.tempo = tempo;
    }

    public final String getName() {
        return name;
    }

    public void addSequence(SequenceDefinition def) {
        sequences.add(def);
    }

    public final List getSequences() {
        // Callers get a read-only view; additions must go through addSequence.
        return Collections.unmodifiableList(sequences);
    }

    public final float getTempo() {
        return tempo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name, tempo, then the list is the parcel layout that any reader must follow.
        dest.writeString(name);
        dest.writeFloat(tempo);
        dest.writeList(sequences);
    }
}
