/*
 * Collects progress from many tracks' mixes into one count: each callback adds its track's amount
 * to the shared done counter. It then passes done and total to the sequence, which reports them
 * through the given handler.
 */
package com.miderel.apps.mpa.model.streamer;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

final class MixProgressListener implements TrackMixListener {
	final Sequence sequence;
	final AtomicInteger done;
	final MixDownProgressListener listener;
	final Handler handler;
	final AtomicInteger total;
	
	MixProgressListener(Sequence sequence, AtomicInteger done, MixDownProgressListener listener, Handler handler, AtomicInteger total) {
		this.sequence = sequence;
		this.done = done;
		this.listener = listener;
		this.handler = handler;
		this.total = total;
	}
	
	@Override
	public void onTrackMixed(Track track, int trackTotal) {
		done.addAndGet(trackTotal);
		// done is read again after the add, so it may already include other tracks' additions.
		sequence.notifyProgress(listener, handler, done.get(), total.get());
	}
}
