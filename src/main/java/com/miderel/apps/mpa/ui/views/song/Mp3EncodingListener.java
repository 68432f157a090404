/*
 * Connects MP3 encoder progress to the rendering callback. Each onProgress call posts an
 * Mp3ProgressRunnable to the handler, so the callback receives the ENCODING_MP3 stage on the
 * handler's thread. isCancelled asks the callback directly, on the encoder's calling thread.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.os.Handler;

import com.miderel.libs.mp3.EncodeProgressListener;

final class Mp3EncodingListener implements EncodeProgressListener {
    final SongModel model;
    final Handler handler;
    final RenderingCallback callback;

    Mp3EncodingListener(SongModel model, Handler handler, RenderingCallback callback) {
        this.model = model;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onProgress(int percent) {
        handler.post(new Mp3ProgressRunnable(this, percent));
    }

    @Override
    public boolean isCancelled() {
        return callback.isCancelled();
    }
}
