/*
 * Stops the streamer's track; stop() posts it so it runs on the pusher thread.
 */
package com.miderel.apps.mpa.model.streamer;

final class StopPlaybackRunnable implements Runnable {
    final AudioStreamer streamer;
    
    StopPlaybackRunnable(AudioStreamer streamer) {
        this.streamer = streamer;
    }
    
    @Override
    public void run() {
        streamer.audioTrack.stop();
    }
}
