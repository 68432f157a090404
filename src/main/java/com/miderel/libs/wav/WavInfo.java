/*
 * Immutable result of parsing a WAV header. It holds the audio format and the byte length of the
 * data chunk.
 */
package com.miderel.libs.wav;

import com.miderel.libs.mpg.AudioFormat;

public final class WavInfo {
    private AudioFormat format;
    private int dataSize;
    
    public WavInfo(AudioFormat format, int dataSize) {
        this.format = format;
        this.dataSize = dataSize;
    }
    
    public AudioFormat getFormat() {
        return format;
    }
    
    public int getDataSize() {
        return dataSize;
    }
}
