/*
 * Carries one progress snapshot to a MixDownProgressListener when run. The counts are final ints
 * fixed at construction, so a later run reports these values and not newer ones.
 */
package com.miderel.apps.mpa.model.streamer;

final class ProgressRunnable implements Runnable {
	final Sequence sequence;
	final MixDownProgressListener listener;
	final int current;
	final int total;
	
	ProgressRunnable(Sequence sequence, MixDownProgressListener listener, int current, int total) {
		this.sequence = sequence;
		this.listener = listener;
		this.current = current;
		this.total = total;
	}
	
	@Override
	public void run() {
		listener.onMixDownProgress(sequence, current, total);
	}
}
