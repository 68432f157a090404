/*
 * Sends the rendered waveform bitmap back through the engine's sendReply as message 2210, with the
 * bitmap attached.
 */
package com.miderel.apps.mpa.engine;

import android.graphics.Bitmap;

final class WaveformReadyRunnable implements Runnable {

    final WaveformRenderThread waveformThread;
    final Bitmap bitmap;

    WaveformReadyRunnable(WaveformRenderThread waveformThread, Bitmap bitmap) {
        this.waveformThread = waveformThread;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        waveformThread.state.engine.sendReply(EngineMessages.obtain(2210, 0, bitmap));
    }
}
