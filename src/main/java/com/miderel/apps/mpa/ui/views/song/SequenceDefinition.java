/*
 * Holds a sequence's fixed id and its mutable name, length in bars and file, and carries them
 * across Android components as a Parcelable or through Java serialization. Equality and hashing
 * depend on the id alone. This lets updateFrom refresh the other fields in place without changing
 * how the object behaves in collections.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SequenceDefinition implements Parcelable, Serializable {

    private static final long serialVersionUID = 1000L;

    private final long id;
    private String name;
    private int lengthBars;
    private String file;

    public SequenceDefinition(long id, String name, int lengthBars, String file) {
        this.id = id;
        this.name = name;
        this.lengthBars = lengthBars;
        this.file = file;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SequenceDefinition) {
            SequenceDefinition other = (SequenceDefinition) o;
            // Only ids are compared, so two definitions with the same id but different names or
            // files are equal.
            return other.id == id;
        }

        return false;
    }

    public final String getFile() {
        return file;
    }

    public final long getId() {
        return id;
    }

    public final int getLengthBars() {
        return lengthBars;
    }

    public final String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // The cast drops the high 32 bits, so ids differing only there share a hash; equal ids
        // still always hash alike.
        return (int) id;
    }

    @Override
    public String toString() {
        return String.format("[#%02d %s]", id, name);
    }

    public final void updateFrom(SequenceDefinition other) {
        // Copying between different ids would make this object equal to different objects than
        // before.
        if (id != other.id) {
            throw new IllegalArgumentException("Must have the same id (" + id
                    + " != " + other.id + ")");
        }

        this.name = other.name;
        this.lengthBars = other.lengthBars;
        this.file = other.file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout: any reader must take long, string, int, string in
        // this order.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(lengthBars);
        dest.writeString(file);
    }

    public static final Creator CREATOR = new SequenceDefinitionCreator();

}
