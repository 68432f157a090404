/*
 * Blocking state that sets up recording of the active track. On entry it backs up the active
 * sequence, clears the track unless overdubbing, and starts a SequenceRecorder preparing with this
 * state as its listener. Progress percentages go into Data and are pushed to listeners. When the
 * recorder reports ready, the recorder and the same roller are handed to a new
 * TrackRecordingState. Pad press and release messages drive the roller meanwhile.
 */
package com.miderel.apps.mpa.engine;

import android.os.Handler;
import android.os.Message;

import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.Sequence;
import com.miderel.apps.mpa.model.streamer.SequenceRecorder;
import com.miderel.apps.mpa.model.streamer.SequenceRecorderListener;

public class TrackRecordPrepareState extends BaseState implements SequenceRecorderListener {
	private static final long serialVersionUID = 1L;

	private final boolean overdub;
	
	/**
	 * Created in onEnter and null until then.
	 */
	SequenceRecorder recorder;
	
	/** Roller state handler */
	private RepeatingPadTrigger roller;
	
	public static class Data extends BaseStateData {
		private static final long serialVersionUID = 1L;
		float progressPercent = 0;
		ControlMode controlMode;

		public Data(ControlMode controlMode) {
			this.controlMode = controlMode;
		}

		public float getProgressPercent() {
			return progressPercent;
		}

		@Override
		public int getEngineStateCode() {
			return STATE_TRACK_RECORD_PREPARE;
		}

		@Override
		public ControlMode getControlMode() {
			return controlMode;
		}
	}
	
	public TrackRecordPrepareState(Engine engine, ControlMode controlMode, boolean overdub) {
		super(engine, new Data(controlMode));
		
		this.overdub = overdub;
		
		// Built here and passed on in onRecordingReady so pad handling carries into recording.
		this.roller = new TrackRecordPrepareTrigger(this, engine);
	}
	
	@Override
	protected boolean isBlocking() {
		return true;
	}
	
	/**
	 * A release only clears the roller's last pad; the pad is triggered on press.
	 */
	private void releaseRoller(int padIndex) {
		roller.clearLastPad(padIndex);
	}

	private void pressRoller(int padIndex) {
		roller.triggerPad(padIndex);
	}
	
	/**
	 * Does nothing without a keyboard slot; the note is recorded before it plays, while
	 * playAndRecordPad plays first and then records.
	 */
	public static void playAndRecordNote(int note, SequenceRecorder recorderParam, Engine engineParam) {
		final Slot slot = engineParam.getSlotStore().getKeyboardSlot();
		if (slot != null) {
			recorderParam.recordNoteAt(slot.getId(), note);
			
			KeyboardState.playNote(engineParam, slot, note);
		}
	}
	
	
	protected static void playAndRecordPad(int padIndex, SequenceRecorder recorderParam, Engine engineParam) {
		playAndRecordPad(padIndex, recorderParam, engineParam, 1f);
	}

	/**
	 * The pad plays at the given velocity, then the hit is recorded. The shorter overload uses 1.
	 */
	protected static void playAndRecordPad(int padIndex, SequenceRecorder recorderParam, Engine engineParam, float velocity) {
		final Slot slot = PadTestState.getSlot(engineParam, padIndex);
		if (slot != null) {
			engineParam.getSlotStore().playSlotAt(slot, velocity);
			recorderParam.recordNote(slot.getId());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = true;
		if (!super.handleMessage(msg)) {
			switch (msg.what) {
				case 1010:
					pressRoller(msg.arg1);
					break;
				case 1020:
					releaseRoller(msg.arg1);
					break;
				default:
					processed = false;
			}
		}
		return processed;
	}
	
	@Override
	public void onEnter() {
		super.onEnter();

		engine.sendReply(EngineMessages.obtain(2140, 0));
		
		// Sequence and index are captured before the backup and clear, so the recorder targets
		// that sequence and its active track.
		Sequence sequence = engine.getEngineModel().getModel().getActiveSequence();
		int sequenceIndex = engine.getEngineModel().getModel().getActiveSequenceIndex();
		
		// make a backup of sequence which can be restored if recording is cancelled
		engine.getEngineModel().getModel().makeActiveSequenceBackup();
		
		// clear track
		if (!overdub)
			sequence.clearActiveTrack();
		
		// This state is the listener until TrackRecordingState takes the recorder over.
		recorder = new SequenceRecorder(engine, sequence, 
				sequenceIndex, sequence.getActiveTrackIndex(),
				true, true, this, new Handler());
		
		recorder.startPreparing();
	}

	@Override
	public void onRecordingPrepareProgress(SequenceRecorder recorderParam, float percent) {
		((Data) data()).progressPercent = percent;
		fireDataUpdate();
	}

	@Override
	public void onRecordingReady(SequenceRecorder recorderParam) {
		// The controlMode given at construction is carried into the recording state along with the
		// recorder and roller.
		engine.pushStateWithExit(new TrackRecordingState(engine, ((Data) data()).controlMode, 
				recorderParam, roller), true, false);
	}

	@Override
	public void onRecordingComplete(SequenceRecorder recorderParam) {
	}
}
