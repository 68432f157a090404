/*
 * Holds a slot's playback range as a start and a length in milliseconds. Setters clamp negative
 * values to zero, and fix trims the range to a sample's length. The two ints make up its equality,
 * its hash and the checksum written to a ChecksumStream.
 */
package com.miderel.apps.mpa.model.slots;

import com.miderel.apps.mpa.engine.model.checksum.ChecksumSource;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Playback range of a slot.
 */
public final class SlotSettings implements ChecksumSource, Serializable, Cloneable {

    private static final long serialVersionUID = 2L;

    /** start position, in milliseconds */
    private int startMs = 0;
    /** length, in milliseconds */
    private int lengthMs = 0;

    @Override
    public SlotSettings clone() {
        try {
            // A shallow copy is enough, because the only state is two ints.
            return (SlotSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof SlotSettings) {
            SlotSettings that = (SlotSettings) obj;
            result = (that.startMs == this.startMs) && (that.lengthMs == this.lengthMs);
        }
        return result;
    }

    /**
     * Example with a sample of 5000 ms: a start of 6000 with a length of 1000 becomes a start of
     * 0, and the end of 1000 is then left alone. A start of 3000 with a length of 4000 has an end
     * of 7000, so the length becomes 2000.
     */
    public void fix(int sampleLengthMs) {
        // start position should be reset if it falls outside the sample
        if (getStartMs() >= sampleLengthMs) {
            startMs = 0;
        }

        if (getEndMs() >= sampleLengthMs) {
            lengthMs = sampleLengthMs - startMs;
        }
    }

    public int getEndMs() {
        return startMs + lengthMs;
    }

    public int getLengthMs() {
        return lengthMs;
    }

    public int getStartMs() {
        return startMs;
    }

    @Override
    public int hashCode() {
        // Equal settings always give the same value, but different ranges can collide, such as (0,
        // 5) and (5, 0).
        return startMs ^ lengthMs;
    }

    public void setLengthMs(int lengthMs) {
        this.lengthMs = (lengthMs < 0) ? 0 : lengthMs;
    }

    public void setStartMs(int startMs) {
        this.startMs = (startMs < 0) ? 0 : startMs;
    }

    @Override
    public void updateHash(ChecksumStream stream) throws IOException {
        // The order of the fields is part of the checksum, so swapping these lines changes every
        // hash.
        stream.writeInt(startMs);
        stream.writeInt(lengthMs);
    }

}
