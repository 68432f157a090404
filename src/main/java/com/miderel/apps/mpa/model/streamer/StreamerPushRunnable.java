/*
 * Runs one push step; AudioStreamer posts a fresh one for each step.
 */
package com.miderel.apps.mpa.model.streamer;

final class StreamerPushRunnable implements Runnable {
	final AudioStreamer streamer;
	
	StreamerPushRunnable(AudioStreamer streamer) {
		this.streamer = streamer;
	}
	
	@Override
	public void run() {
		streamer.pushNext();
	}
}
