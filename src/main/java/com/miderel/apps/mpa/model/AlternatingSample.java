/*
 * Plays a PCM buffer from two static AudioTracks holding the same data, switching to the other
 * track on each restart after stopping the one that was playing. create builds this class only
 * when VersionChecks reports a platform below API 14 and otherwise returns a LoopingSample. Speed
 * and volume always go to both tracks together, and release hands both back to the pool.
 */
package com.miderel.apps.mpa.model;

import android.media.AudioTrack;
import android.os.SystemClock;

import com.miderel.apps.mpa.engine.AudioTrackPool;
import com.miderel.libs.math.VersionChecks;
import com.miderel.libs.mpg.AudioFormat;

/**
 * Playable sample, which is used on platforms < 14.
 *
 */
public final class AlternatingSample implements PlayableSample {

    private final AudioTrackPool pool;
    private final AudioTrack firstTrack;
    private final AudioTrack secondTrack;
    private final AudioFormat format;
    /**
     * Starts as secondTrack, so the first restart switches to and plays firstTrack.
     */
    private AudioTrack currentTrack;

    private AlternatingSample(AudioTrackPool pool, AudioTrack firstTrack, AudioTrack secondTrack,
                              AudioFormat format) {
        this.pool = pool;
        this.firstTrack = firstTrack;
        this.secondTrack = secondTrack;
        this.format = format;
        currentTrack = secondTrack;
    }

    public static PlayableSample create(AudioTrackPool pool, AudioFormat format,
                                        byte[] pcm) throws AudioSystemException {
        PlayableSample playableSample;
        // On API 14 and later the whole construction is delegated, and no track is acquired here.
        if (VersionChecks.isAtLeastApi14()) {
            playableSample = LoopingSample.create(pool, format, pcm);
        } else {
            // Each track is sized to exactly the PCM length in static mode, so the whole sample
            // sits in the track buffer.
            AudioTrack firstTrack = pool.acquireTrack(format.getRate(), format.isStereo(), pcm.length, AudioTrack.MODE_STATIC);
            writeSamples(firstTrack, pcm);
            primeTrack(firstTrack);

            AudioTrack secondTrack = pool.acquireTrack(format.getRate(), format.isStereo(), pcm.length, AudioTrack.MODE_STATIC);
            writeSamples(secondTrack, pcm);
            primeTrack(secondTrack);
            playableSample = new AlternatingSample(pool, firstTrack, secondTrack, format);
        }
        return playableSample;
    }

    /**
     * Plays the muted track four times for 50 ms each, blocking the caller for about 200 ms per
     * track, then sets both channels to full volume, which replaces any volume set before.
     */
    private static void primeTrack(AudioTrack track) {
        track.setStereoVolume(0, 0);
        for (int i = 0; i < 4; i++) {
            track.play();
            SystemClock.sleep(50);
            track.stop();
        }
        track.setStereoVolume(1.0f, 1.0f);
    }

    /**
     * Only a negative result from write counts as failure and becomes an AudioSystemException.
     */
    private static void writeSamples(AudioTrack track, byte[] pcm) throws AudioSystemException {
        int ret = track.write(pcm, 0, pcm.length);
        if (ret < 0) {
            throw new AudioSystemException("AudioTrack.write() failed: " + ret);
        }
    }

    private void swapTrack() {
        if (currentTrack == secondTrack) {
            currentTrack = firstTrack;
        } else {
            currentTrack = secondTrack;
        }
    }

    private void stopCurrent() {
        currentTrack.stop();
    }

    @Override
    public void release() {
        // No stop is issued here; Sample.passivate stops the sample before releasing it.
        pool.releaseTrack(firstTrack);
        pool.releaseTrack(secondTrack);
    }

    @Override
    public void setSpeed(float speed) {
        // Playback rate in Hz scaled by speed; at 44100 Hz and speed 1.5 this gives 66150.
        int rate = Math.round(format.getRate() * speed);
        firstTrack.setPlaybackRate(rate);
        secondTrack.setPlaybackRate(rate);
    }

    @Override
    public void setVolume(float volL, float volR) {
        firstTrack.setStereoVolume(volL, volR);
        secondTrack.setStereoVolume(volL, volR);
    }

    /**
     * The track that was playing is stopped first, then the other one is reloaded and rewound to
     * frame 0 so it plays from the start.
     */
    @Override
    public void restart() {
        stopCurrent();
        swapTrack();
        currentTrack.reloadStaticData();
        currentTrack.setPlaybackHeadPosition(0);
        currentTrack.play();
    }

    /**
     * Only the current track needs stopping, because the last restart already stopped the other
     * one.
     */
    @Override
    public void stop() {
        stopCurrent();
    }
}
