/*
 * Renders a slot's sample waveform into a new bitmap on a background-priority thread and posts it
 * to the slot edit handler through WaveformReadyRunnable. The drawing covers the whole sample,
 * from 0 to the slot's length in milliseconds. If no PCM is loaded, nothing is posted. A throwable
 * is only logged, so in both cases no bitmap reaches the handler.
 */
package com.miderel.apps.mpa.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Process;
import android.util.Log;

import com.miderel.apps.mpa.model.WaveformRenderer;
import com.miderel.libs.mpg.AudioFormat;

final class WaveformRenderThread extends Thread {

    final SlotEditState state;
    final int width;
    final int height;

    WaveformRenderThread(SlotEditState state, String name, int width, int height) {
        super(name);
        this.state = state;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        try {
            // Background priority keeps sample loading and drawing below foreground threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            byte[] pcm = state.slot.loadSamplePcm(true);

            if (pcm != null) {
                // ARGB_4444 uses half the memory of ARGB_8888, at the cost of colour depth.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                Paint cPaint = new Paint();

                cPaint.setColor(0x70000000);
                cPaint.setAntiAlias(false);
                cPaint.setStrokeWidth(2);
                WaveformRenderer renderer = new WaveformRenderer();

                int[] trim = {0, state.slot.getSettings().getLengthMs()};
                renderer.drawWaveform(
                        pcm, 0, state.slot.getSettings().getLengthMs(), trim,
                        new AudioFormat(44100, true),
                        canvas,
                        cPaint);

                state.handler.post(new WaveformReadyRunnable(this, bitmap));
            }

        } catch (Throwable t) {
            Log.e(SlotEditState.className, "Uncaught throwable in the processing thread", t);
        }
    }

}
