/*
 * Callback that receives one track event per call.
 */
package com.miderel.apps.mpa.model.streamer;

public interface TrackEventListener {
	void onTrackEvent(TrackEvent event);
}
