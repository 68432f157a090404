/*
 * Told when a track finishes mixing, with the amount added to progress.
 */
package com.miderel.apps.mpa.model.streamer;

interface TrackMixListener {
	void onTrackMixed(Track track, int trackTotal);
}
