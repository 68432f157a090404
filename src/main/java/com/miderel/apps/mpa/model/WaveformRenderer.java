/*
 * Draws PCM as a waveform on a canvas: a dashed center line, then one vertical line per pixel
 * column from the center to the mixed stereo amplitude at that column's frame, then dashed
 * vertical lines at the given marker times. Only 44.1 kHz stereo with 4-byte frames is accepted,
 * and any other format raises an IOException.
 */
package com.miderel.apps.mpa.model;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.miderel.libs.math.MathUtils;
import com.miderel.libs.mpg.AudioFormat;

import java.io.IOException;

public final class WaveformRenderer {

    private static final String TAG = WaveformRenderer.class.getSimpleName();

    /**
     * Reads one little-endian 16-bit stereo frame at offset and averages both channels scaled by
     * Short.MAX_VALUE; bytes 00 40 00 C0 give about 0.5 and -0.5, which average to 0.
     */
    private static float sampleAt(byte[] pcmData, int offset) {
        int lL = pcmData[offset] & 0xff;
        int hL = pcmData[offset + 1] & 0xff;
        int lR = pcmData[offset + 2] & 0xff;
        int hR = pcmData[offset + 3] & 0xff;
        int lr = lL + (hL << 8);
        int rr = lR + (hR << 8);
        short shortL = (short) lr;
        short shortR = (short) rr;
        float fl = (float) shortL / Short.MAX_VALUE;
        float fr = (float) shortR / Short.MAX_VALUE;
        float v = 0.5f * fl + 0.5f * fr;
        // Only -32768 can fall outside the range, since -32768 / 32767 is just under -1.
        v = MathUtils.clamp(v, -1.0f, 1.0f);
        return v;
    }

    public void drawWaveform(byte[] pcm,
                             int timeOffsetMillis,
                             int timeLimitMillis,
                             int[] markerTimes,
                             AudioFormat format, Canvas canvas, Paint paint) throws IOException {
        long timeStart = SystemClock.uptimeMillis();

        if (format.getRate() != 44100 || !format.isStereo() || format.bytesPerFrame() != 4) {
            throw new IOException("unsupported format");
        }

        // Byte position where drawing starts, added to every column's frame offset.
        int byteOffset = format.bytesForMillis(timeOffsetMillis);

        float h = canvas.getHeight(), w = canvas.getWidth();
        // Frames per pixel, e.g. 2000 ms over 800 px gives 88200 / 800 = 110.25; the integer
        // division runs before dividing by w, in long so that long samples do not overflow.
        float spp = (long) format.getRate() * timeLimitMillis / 1000 / w;
        float c = h / 2;

        // draw dashed center line
        paint.setPathEffect(new DashPathEffect(new float[]{4, 2}, 0));
        canvas.drawLine(0, c, w, c, paint);
        paint.setPathEffect(null);

        // Column x reads frame round(x times spp) after the offset; with spp 110.25, column 4
        // reads frame 441.
        for (int x = 0; x < w; x++) {
            // negated because canvas y grows downwards
            float yL = -sampleAt(pcm, Math.round(x * spp) * format.bytesPerFrame() + byteOffset) * c;
            canvas.drawLine(x, c, x, c + yL, paint);
        }

        paint.setPathEffect(new DashPathEffect(new float[]{4, 2}, 0));
        for (int markerTime : markerTimes) {
            // Marker x is its frame count divided by spp, measured from the start of the data
            // rather than from timeOffsetMillis.
            float sampleX = format.framesForSeconds(markerTime / 1000f) / spp;
            canvas.drawLine(sampleX, 0, sampleX, h, paint);
        }
        paint.setPathEffect(null);

        long timeEnd = SystemClock.uptimeMillis();

        Log.v(TAG, "Waveform generated in " + (timeEnd - timeStart) + "ms");
    }
}
