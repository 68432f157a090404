/*
 * Blocking state that runs while a track records. It takes over the recorder from the prepare
 * state, becomes its listener, and starts the streamer on entry; pads, notes and cancel messages
 * drive it. On completion it quantizes the track using the model's quantization and swing, marks
 * the recording completed, and pushes a playback state chosen by control mode. Any other way out
 * restores the backup made before recording, and every exit stops recording, schedules a save and
 * sends 2160.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.streamer.SequenceRecorder;
import com.miderel.apps.mpa.model.streamer.SequenceRecorderListener;
import com.miderel.apps.mpa.model.streamer.TempoUtil;

public class TrackRecordingState extends BaseState implements SequenceRecorderListener {
	public static class Data extends BaseStateData {
		private static final long serialVersionUID = 1L;
		int sequenceIndex;
		int trackIndex;
		String sequenceName;
		String trackName;
		private ControlMode controlMode;

		public Data(ControlMode controlMode) {
			this.controlMode = controlMode;
		}

		public final int getSequenceIndex() {
			return sequenceIndex;
		}
		
		public final int getTrackIndex() {
			return trackIndex;
		}
		
		public final String getSequenceName() {
			return sequenceName;
		}

		public final String getTrackName() {
			return trackName;
		}

		@Override
		public int getEngineStateCode() {
			return STATE_TRACK_RECORDING;
		}

		@Override
		public ControlMode getControlMode() {
			return controlMode;
		}
	}
	
	
	private static final long serialVersionUID = 1L;

	private static final String TAG = TrackRecordingState.class.getSimpleName();

	final SequenceRecorder recorder;
	
	/** Roller state handler */
	private RepeatingPadTrigger roller;
	
	/**
	 * Stays false until onRecordingComplete, so onExit restores the backup after a cancel.
	 */
	private boolean recordingCompleted = false;
	
	public TrackRecordingState(Engine engine, ControlMode controlMode, 
			SequenceRecorder recorder, RepeatingPadTrigger roller) {
		super(engine, new Data(controlMode)); 
		
		this.recorder = recorder;
		// Replacing the listener makes completion reach this state instead of the prepare state.
		this.recorder.setListener(this);
		
		((Data) data()).sequenceName = recorder.getSequence().getName();
		((Data) data()).sequenceIndex = recorder.getSequenceIndex();
		((Data) data()).trackName = recorder.getTrack().getName();
		((Data) data()).trackIndex = recorder.getTrackIndex();
		
		// Reuses the prepare state's roller when given, keeping its last-pad state; otherwise
		// builds one bound to this state.
		if (roller != null) {
			this.roller = roller;
		} else {
			this.roller = new TrackRecordingTrigger(this, engine);
		}
	}

	@Override
	public void onRecordingReady(SequenceRecorder recorderParam) {
	}
	
	@Override
	public void onRecordingPrepareProgress(SequenceRecorder recorderParam,
			float percent) {
	}
	
	@Override
	public void onRecordingComplete(SequenceRecorder recorderParam) {
		final ModelStore modelStore = engine.getEngineModel();
		
		int quantization;
		float swing;
		// Quantization and swing are read together under the read lock.
		modelStore.lockRead();
		try {
			quantization = modelStore.getModel().getQuantization();
			swing = modelStore.getModel().getSwing();
		} finally {
			modelStore.unlockRead();
		}
		
		// Swing is dropped at quantization 4 or below and 32 or above, so 16 keeps the model's
		// swing while 4 and 32 quantize straight. The grid step is one 1/quantization note
		// converted to pulses.
		if (quantization != Model.NO_QUANTIZATION) {
			// no swing for coarse or very fine quantization
			if (quantization <= 4 || quantization >= 32)
				swing = 0f;
			
			recorderParam.getTrack().quantize(TempoUtil.notesToPulses(1, quantization), 
					swing);
		}
		
		BaseSequencePlaybackState nextState;
		
		// KEYBOARD mode goes to the keyboard playback variant; every other mode goes to
		// SequencePlaybackState.
		if (((Data) data()).getControlMode().equals(ControlMode.KEYBOARD)) {
			nextState = new KeyboardSequencePlaybackState(engine, true);
		} else {
			nextState = new SequencePlaybackState(engine, true);
		}
		
		// tells onExit() not to restore the backup
		recordingCompleted = true;
		
		engine.pushStateWithExit(nextState, 
				true, false);
	}

	@Override
	protected boolean isBlocking() {
		return true;
	}

	/**
	 * Stops the streamer before swapping the sequence back; the save is scheduled even if the
	 * restore throws.
	 */
	private void restoreBackup() {
		recorder.stopStreamer();
		engine.getEngineModel().lockWrite();
		try {
			engine.getEngineModel().getModel().restoreActiveSequenceFromBackup();
		} finally {
			engine.getEngineModel().unlockWrite();
			engine.getEngineModel().scheduleSave();
		}
	}

	private void playNote(int note) {
		TrackRecordPrepareState.playAndRecordNote(note, recorder, engine);
	}
	
	/**
	 * Popping runs onExit, which restores the backup because recordingCompleted is still false.
	 */
	private void cancelRecording() {
		engine.popState();
	}

	private void releaseRoller(int padIndex) {
		roller.clearLastPad(padIndex);
	}

	private void pressRoller(int padIndex) {
		roller.triggerPad(padIndex);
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
				case 1360:
					cancelRecording();
					break;
				case 1650:
					playNote(msg.arg1);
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
		
		engine.sendReply(EngineMessages.obtain(2150, 0));
		
		// start streaming the recorder
		recorder.startStreamer();
	}
	
	@Override
	public void onExit() {
		// reset the roller
		roller.resetLastPad();
		
		if (!recordingCompleted)
			restoreBackup();
	
		recorder.stopRecording();
		
		engine.getEngineModel().scheduleSave();
		
		engine.sendReply(EngineMessages.obtain(2160, 0));
		
		super.onExit();
	}
}
