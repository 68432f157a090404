/*
 * Plays back a sequence as an engine state. onEnter creates a Handler and starts a
 * PlaybackMixdownThread, and each mixdown progress report is written into Data and sent through
 * fireDataUpdate. startStreaming then starts the streamer from position 0, and updatePulse copies
 * the streamer position into Data and posts another PulseUpdateRunnable until exited is true. When
 * restorePrompt is set, 1550 pops the state and 1060 restores the active sequence from its backup
 * before popping; 1120 always pops. Because the state is blocking, the base class opens no
 * keyboard, sample deck or mode selection over it.
 */
package com.miderel.apps.mpa.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.AudioStreamer;
import com.miderel.apps.mpa.model.streamer.AudioStreamerListener;
import com.miderel.apps.mpa.model.streamer.MixDownProgressListener;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.model.streamer.TempoUtil;

/**
 * Base class for sequence playback states.
 */
public abstract class BaseSequencePlaybackState extends BaseState implements MixDownProgressListener, AudioStreamerListener {

	public static abstract class Data extends BaseStateData {

		private static final long serialVersionUID = 1L;

		boolean restorePrompt;
		int pulse;
		boolean preparing = true;
		int sequenceIndex;
		String sequenceName;
		float prepareProgressPercent = 0f;

		public final float getPrepareProgressPercent() {
			return prepareProgressPercent;
		}

		public final int getPulse() {
			return pulse;
		}

		public final int getSequenceIndex() {
			return sequenceIndex;
		}

		public final String getSequenceName() {
			return sequenceName;
		}

		public final boolean isPreparing() {
			return preparing;
		}

		public final boolean isRestorePrompt() {
			return restorePrompt;
		}
	}

	private static final long serialVersionUID = 1L;

	static final String TAG = BaseSequencePlaybackState.class.getSimpleName();

	Sequence sequence;
	Handler handler;

	int sequenceIndex;
	private boolean restorePrompt;

	AudioStreamer streamer;
	private int updatePeriod;
	boolean exited = false;

	/**
	 * restorePrompt is kept in the state, where it drives back handling, and also in Data, so the
	 * clones sent to the UI carry it.
	 */
	public BaseSequencePlaybackState(Engine engine, Data data, boolean restorePrompt) {
		super(engine, data);
		this.restorePrompt = restorePrompt;
		((Data) data()).restorePrompt = restorePrompt;
	}

	private void keepTake() {
		if (restorePrompt) {
			engine.popState();
		}
	}

	/**
	 * The write lock is released and a save is scheduled in finally, even if restoring the backup
	 * throws; the state is popped only when the restore returns normally.
	 */
	private void undoTake() {
		if (restorePrompt) {
			// restore prompt
			engine.getEngineModel().lockWrite();
			try {
				engine.getEngineModel().getModel().restoreActiveSequenceFromBackup();
			} finally {
				engine.getEngineModel().unlockWrite();
				engine.getEngineModel().scheduleSave();
			}
			engine.popState();
		}
	}

	private void stopPlayback() {
		engine.popState();
	}

	/**
	 * Needs sequence, sequenceIndex, streamer and handler set first. The first pulse update
	 * follows 100 ms after start, and later ones follow every updatePeriod ms.
	 */
	final void startStreaming() {
		((Data) data()).sequenceName = sequence.getName();
		((Data) data()).sequenceIndex = sequenceIndex;
		streamer.setSeekPosition(0);
		streamer.start();
		handler.postDelayed(new PulseUpdateRunnable(this), 100);
		((Data) data()).preparing = false;
		fireDataUpdate();
	}

	final void updatePulse() {
		if (exited) {
			return;
		}
		// A position that rounds below zero is shown as pulse 0; for example, -2.7 rounds to -3
		// and is then clamped.
		int pulse = (int) Math.round(streamer.getPosition());
		if (pulse < 0) {
			pulse = 0;
		}
		((Data) data()).pulse = pulse;
		fireDataUpdate();
		handler.postDelayed(new PulseUpdateRunnable(this), updatePeriod);
	}

	@Override
	public Handler getStreamerListenerHandler() {
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class handles messages first, and it returns false for 1060 only when
		// restorePrompt makes back overridden, so undoTake is reached here only in that case.
		if (super.handleMessage(msg)) {
			return true;
		}
		switch (msg.what) {
		case 1550:
			keepTake();
			return true;
		case 1010:
			onPadDown(msg.arg1);
			return true;
		case 1020:
			onPadUp(msg.arg1);
			return true;
		case 1060:
			undoTake();
			return true;
		case 1120:
			stopPlayback();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected boolean isBackOverridden() {
		return restorePrompt;
	}

	@Override
	protected boolean isBlocking() {
		return true;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		handler = new Handler();
		new PlaybackMixdownThread(this, "Playback prepare").start();
	}

	@Override
	public void onExit() {
		// Posted at the front of the handler queue, so it runs ahead of any pulse update already
		// queued. streamer is null if exit comes before preparation has set it.
		handler.postAtFrontOfQueue(new MarkExitedRunnable(this));
		if (streamer != null) {
			streamer.stop();
			streamer.release();
		}
		super.onExit();
	}

	@Override
	public void onLeave() {
		super.onLeave();
		engine.sendReply(EngineMessages.obtain(2110, 0));
	}

	@Override
	public void onMixDownProgress(Sequence sequence, int cur, int total) {
		((Data) data()).preparing = true;
		((Data) data()).prepareProgressPercent = (float) cur / total * 100f;
		fireDataUpdate();
	}

	protected void onPadDown(int padIndex) {
		Slot slot = PadTestState.getSlot(engine, padIndex);
		if (slot != null) {
			engine.getSlotStore().playSlot(slot);
		}
	}

	protected void onPadUp(int padIndex) {
	}

	@Override
	public void onReturn(EngineState previousState) {
		super.onReturn(previousState);
		engine.sendReply(EngineMessages.obtain(2100, 0));

		engine.getEngineModel().lockRead();
		try {
			float bpm = engine.getEngineModel().getModel().getBpm();
			// A quarter of the pulses in one beat, and integer division drops any remainder.
			// updatePeriod stays 0 until this runs, and pushStateWithExit calls onReturn right
			// after onEnter.
			int pulsesPer16th = (TempoUtil.beatsToPulses(1) / 4);
			updatePeriod = (int) TempoUtil.pulsesToMillis(pulsesPer16th, bpm);
			Log.d(TAG, "update period = " + updatePeriod + "ms");
		} finally {
			engine.getEngineModel().unlockRead();
		}
	}

	@Override
	public void onStreamerFinished(AudioStreamer streamer) {
		// do nothing
	}

}
