/*
 * Callback for a streamer's end, delivered on a handler the listener supplies.
 */
package com.miderel.apps.mpa.model.streamer;

import android.os.Handler;

public interface AudioStreamerListener {
    Handler getStreamerListenerHandler();
    void onStreamerFinished(AudioStreamer streamer);
}
