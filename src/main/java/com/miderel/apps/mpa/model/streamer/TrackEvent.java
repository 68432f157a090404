/*
 * A timed event in a track: a slot's note at a pulse, with a length, a volume and a note number.
 * Events sort by pulse through compareTo, copy through clone, and feed their fields to a checksum
 * stream through updateHash.
 */
package com.miderel.apps.mpa.model.streamer;

import com.miderel.apps.mpa.engine.model.checksum.ChecksumSource;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumStream;

import java.io.IOException;
import java.io.Serializable;

public final class TrackEvent implements ChecksumSource, Serializable, Cloneable, Comparable {
    /**
     * toString prints the type in hex, so this shows as 10.
     */
    public static final int TYPE_NOTE = 0x10;
    private static final long serialVersionUID = 1L;
    
    private int type;
    private long slotId;
    private int pulse;
    private int lengthPulses;
    private float volume;
    private int note;
    
    /**
     * The argument order (pulse, type, slot, length, note) differs from the field order; volume
     * starts at 1.
     */
    public TrackEvent(int pulse, int type, long slotId, int lengthPulses, int note) {
        setPulse(pulse);
        setType(type);
        setSlotId(slotId);
        setLengthPulses(lengthPulses);
        setVolume(1);
        setNote(note);
    }
    
    @Override
    public TrackEvent clone() {
        try {
            return (TrackEvent)super.clone();
        } catch(CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Orders by pulse alone; events on the same pulse compare equal whatever their type or slot.
     */
    public final int compareTo(TrackEvent another) {
        return pulse - another.pulse;
    }

    public int compareTo(Object o) {
        // Raw Comparable entry; anything but a TrackEvent fails the cast with ClassCastException.
        return compareTo((TrackEvent)o);
    }

    public int getLengthPulses() {
        return lengthPulses;
    }
    
    public int getNote() {
        return note;
    }

    public int getPulse() {
        return pulse;
    }

    public long getSlotId() {
        return slotId;
    }

    public int getType() {
        return type;
    }

    public float getVolume() {
        return volume;
    }
    
    public void setLengthPulses(int lengthPulses) {
        this.lengthPulses = lengthPulses;
    }
    
    public void setNote(int note) {
        this.note = note;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public void setSlotId(long slotId) {
        this.slotId = slotId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        return String.format("[@%d type=%x slot=%d length=%d note=%d]", pulse, type, slotId, lengthPulses, note);
    }

    /**
     * Volume is left out, so events that differ only in volume give the same checksum; the order
     * of the writes is part of what is hashed.
     */
    public void updateHash(ChecksumStream s) throws IOException {
        s.writeInt(pulse);
        s.writeInt(type);
        s.writeLong(slotId);
        s.writeInt(lengthPulses);
        s.writeInt(note);
    }
}
