/*
 * Builds test audio in code: pcm fills whole frames with a sine of amplitude 16000, and write puts
 * a WavUtils header for the given format in front of the PCM bytes.
 */
package com.miderel.libs;

import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.wav.WavUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test audio made in code: a sine tone as 16-bit little-endian PCM, and as a WAV file. */
public final class SineWav {
    private SineWav() {
    }

    public static byte[] pcm(AudioFormat format, int millis, double hz) {
        // Dividing by the frame size rounds down, so the array always holds whole frames only.
        int frames = format.bytesForMillis(millis) / format.bytesPerFrame();
        int channels = format.isStereo() ? 2 : 1;
        byte[] pcm = new byte[frames * format.bytesPerFrame()];
        for (int i = 0, p = 0; i < frames; i++) {
            short s = (short) (16000 * Math.sin(2 * Math.PI * hz * i / format.getRate()));
            for (int c = 0; c < channels; c++) {
                // Every channel gets the same sample, written low byte first.
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    public static File write(File file, AudioFormat format, byte[] pcm) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            WavUtils.writeHeader(out, format, pcm.length);
            out.write(pcm);
        } finally {
            // The stream is closed even when writing the header or the data throws.
            out.close();
        }
        return file;
    }
}
