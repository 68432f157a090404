/*
 * Runs on the recorder's handler after preparation and tells the listener set at that moment, if
 * any, that recording can start.
 */
package com.miderel.apps.mpa.model.streamer;

final class RecordingReadyNotifier implements Runnable {
	final RecorderPrepareThread thread;
	
	RecordingReadyNotifier(RecorderPrepareThread thread) {
		this.thread = thread;
	}
	
	@Override
	public void run() {
		if(thread.recorder.listener != null) {
			thread.recorder.listener.onRecordingReady(thread.recorder);
		}
	}
}
