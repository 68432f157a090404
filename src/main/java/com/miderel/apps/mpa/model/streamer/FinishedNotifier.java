/*
 * Posted by AudioStreamer.notifyFinished; runs on the listener's handler and reports the
 * streamer's end.
 */
package com.miderel.apps.mpa.model.streamer;

final class FinishedNotifier implements Runnable {
	final AudioStreamer streamer;
	
	FinishedNotifier(AudioStreamer streamer) {
		this.streamer = streamer;
	}
	
	@Override
	public void run() {
		streamer.listener.onStreamerFinished(streamer);
	}
}
