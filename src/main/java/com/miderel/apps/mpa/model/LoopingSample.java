/*
 * Plays a PCM buffer from one static AudioTrack padded with 500 ms of zero bytes. A notification
 * marker at the last frame of the real data fires LoopMarkerListener, which pauses and rewinds the
 * track, while loop points cover the padded buffer with a count of -1. restart pauses, reloads,
 * rewinds, resets loop points and marker, then plays; stop only pauses.
 */
package com.miderel.apps.mpa.model;

import android.media.AudioTrack;
import android.util.Log;

import com.miderel.apps.mpa.engine.AudioTrackPool;
import com.miderel.libs.mpg.AudioFormat;

/**
 * Playable sample, which is used on platforms >= 14.
 *
 */
public final class LoopingSample implements PlayableSample {

    static final String TAG = LoopingSample.class.getSimpleName();

    private final AudioTrackPool pool;
    private final AudioTrack track;
    private AudioTrack activeTrack;
    private final AudioFormat format;
    private final int markerFrame;
    /**
     * Total sample length in frames.
     */
    private final int loopEnd;

    private LoopingSample(AudioTrackPool pool, AudioTrack track, AudioFormat format,
                          int markerFrame, int loopEnd) {
        this.pool = pool;
        this.track = track;
        this.format = format;
        this.markerFrame = markerFrame;
        this.loopEnd = loopEnd;
        activeTrack = track;
    }

    public static PlayableSample create(AudioTrackPool pool, AudioFormat format,
                                        byte[] pcm) throws AudioSystemException {

        // Tail length in bytes for 500 ms in this format; the new array's extra bytes stay zero.
        final int defaultTailBytes = (int) format.bytesForMillisLong(500L);

        Log.d(TAG, "TAIL BYTES: " + defaultTailBytes);

        byte[] pcmBuffer = new byte[pcm.length + defaultTailBytes];
        System.arraycopy(pcm, 0, pcmBuffer, 0, pcm.length);

        // The track buffer holds the sample plus the tail, matching pcmBuffer.
        AudioTrack track = pool.acquireTrack(format.getRate(), format.isStereo(), pcm.length + defaultTailBytes, AudioTrack.MODE_STATIC);
        track.write(pcmBuffer, 0, pcmBuffer.length);

        // unlike our pcm array this is in frames
        int markerFrame = pcm.length / format.bytesPerFrame();
        // Marker frame is the byte count divided by frame size; 88200 bytes of 4-byte frames gives
        // frame 22050.
        track.setNotificationMarkerPosition(markerFrame);
        track.setPlaybackPositionUpdateListener(new LoopMarkerListener(track, markerFrame));
        // unlike our pcm array this is in frames
        track.setLoopPoints(0, (defaultTailBytes + pcm.length) / format.bytesPerFrame(), -1);

        // loopEnd counts the padded buffer in frames, tail included.
        return new LoopingSample(pool, track, format, markerFrame, pcmBuffer.length / format.bytesPerFrame());
    }

    /**
     * Pauses rather than stops; restart then reloads the static data and rewinds before playing.
     */
    private void pausePlayback() {
        activeTrack.pause();
    }

    @Override
    public void release() {
        pool.releaseTrack(track);
    }

    @Override
    public void setSpeed(float speed) {
        // Rate in Hz scaled by speed; 44100 Hz at speed 0.5 gives 22050.
        int rate = Math.round(format.getRate() * speed);
        track.setPlaybackRate(rate);
    }

    @Override
    public void setVolume(float volL, float volR) {
        track.setStereoVolume(volL, volR);
    }

    @Override
    public void restart() {
        pausePlayback();
        // Failures here are only logged, and playback still proceeds.
        if (activeTrack.reloadStaticData() != AudioTrack.SUCCESS) {
            Log.w(TAG, "reloadStaticData() error");
        }
        if (activeTrack.setPlaybackHeadPosition(0) != AudioTrack.SUCCESS) {
            Log.w(TAG, "setPlaybackHeadPosition() error");
        }
        // Loop points and marker are set again on every restart so a new start repeats the setup
        // made in create.
        activeTrack.setLoopPoints(0, loopEnd - 1, -1);
        activeTrack.setNotificationMarkerPosition(markerFrame);
        activeTrack.play();
    }

    @Override
    public void stop() {
        pausePlayback();
    }
}
