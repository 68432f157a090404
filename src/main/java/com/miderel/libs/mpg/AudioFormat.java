/*
 * Immutable description of 16-bit PCM audio as a sample rate plus a mono/stereo flag. It converts
 * between durations, frame counts and byte counts. A frame holds one sample per channel, which is
 * 4 bytes for stereo and 2 for mono. Every conversion truncates toward zero.
 */
package com.miderel.libs.mpg;

public final class AudioFormat {
    private int rate;
    private boolean stereo;

    public AudioFormat(int rate, boolean stereo) {
        this.rate = rate;
        this.stereo = stereo;
    }

    public int getRate() {
        return rate;
    }

    public int bytesForMillis(int millis) {
        return (int) bytesForMillisLong(millis);
    }

    /**
     * Seconds are first truncated to whole milliseconds. For example, 1.5 s at 44100 Hz is 1500
     * ms, giving 66150 frames.
     */
    public long framesForSeconds(float seconds) {
        return rate * (long) (seconds * 1000) / 1000;
    }
    
    /**
     * Counts whole frames first, then multiplies by frame size. For example, 1000 ms at 44100 Hz
     * stereo is 44100 frames, or 176400 bytes.
     */
    public long bytesForMillisLong(long millis) {
        return (rate * millis / 1000) * bytesPerFrame();
    }

    public int millisForBytes(int bytes) {
        return (int) millisForBytesLong(bytes);
    }

    /**
     * This is the inverse of bytesForMillisLong. For example, 176400 stereo bytes at 44100 Hz
     * gives 176400000 / 44100 = 4000, and 4000 / 4 = 1000 ms.
     */
    public long millisForBytesLong(long bytes) {
        return (bytes * 1000 / rate) / bytesPerFrame();
    }
    
    public boolean isStereo() {
        return stereo;
    }

    public int bytesPerFrame() {
        return stereo ? 4 : 2;
    }
    
    @Override
    public String toString() {
        return String.format("%s[rate=%d stereo=%s]", this.getClass().getSimpleName(), rate, stereo);
    }
}
