/*
 * Handles the marker set at the end of the real sample data: on reaching it the track is paused,
 * rewound to frame 0 and the marker set again, so the silent tail after it is not heard.
 */
package com.miderel.apps.mpa.model;

import android.media.AudioTrack;
import android.util.Log;

final class LoopMarkerListener implements AudioTrack.OnPlaybackPositionUpdateListener {

    private final AudioTrack track;
    private final int markerFrame;

    LoopMarkerListener(AudioTrack track, int markerFrame) {
        this.track = track;
        this.markerFrame = markerFrame;
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // Acts on the track given at construction, not on the callback argument.
        this.track.pause();

        if (this.track.setPlaybackHeadPosition(0) != AudioTrack.SUCCESS) {
            Log.w(LoopingSample.TAG, "setPlaybackHeadPosition() error");
        }

        // Re-arms the marker so a later play stops at the same frame.
        this.track.setNotificationMarkerPosition(markerFrame);
    }
}
