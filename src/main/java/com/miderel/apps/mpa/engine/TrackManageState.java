/*
 * Settings screen state for the active sequence and track: selecting a field, adjusting it by
 * wheel or typing a name, copy and paste of sequences, erasing through a confirmation, and mute
 * and solo. handleMessage maps message codes to actions. toggleField chooses which field the later
 * adjust (1280) and name edit (1490) messages apply to. Every change is made on the shared Model
 * under the ModelStore write lock, followed by refresh, which reloads the Data snapshot and
 * notifies listeners. Erase requests record a context, push a ConfirmationState, and are carried
 * out in onReturn; onLeave clears the selection and schedules a save.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;
import android.view.KeyEvent;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.streamer.Sequence;

public class TrackManageState extends BaseState {
	private static final long serialVersionUID = 1L;

	/**
	 * Snapshot of model values shown by the UI, plus the selected field and the copy source;
	 * filled by loadFromModel.
	 */
	public static final class Data extends BaseStateData {
		private static final long serialVersionUID = 1L;
		/**
		 * Fields built with showKeyboard true, the two name fields, are edited by typing; all
		 * others take wheel adjustments.
		 */
		public enum ActiveField {
			SEQUENCE_INDEX,
			TRACK_INDEX,
			SEQUENCE_NAME(true),
			TRACK_NAME(true),
			SEQUENCE_LENGTH,
			BPM,
			SWING, 
			ROLL, 
			QUANTIZATION, 
			TRACK_VOLUME;

			final boolean showKeyboard;

			private ActiveField() {
				this(false);
			}

			private ActiveField(boolean showKeyboard) {
				this.showKeyboard = showKeyboard;
			}
			
			public boolean isWheelControlled() {
				return !showKeyboard;
			}
		}

		ActiveField activeField;

		int activeSequenceIndex;
		int activeTrackIndex;
		String activeTrackName;
		boolean activeTrackMuted;
		String activeSequenceName;
		
		/**
		 * Index of the sequence marked by copySequence, or -1 when nothing is copied;
		 * pasteSequence resets it to -1.
		 */
		int copiedSequence = -1;
		
		float swing;
		int roll;
		float bpm;
		int quantization;
		float activeTrackVolume;
		int sequenceLengthBars;
		boolean solo;

		public final ActiveField getActiveField() {
			return activeField;
		}

		public final int getActiveSequenceIndex() {
			return activeSequenceIndex;
		}
		
		public String getActiveSequenceName() {
			return activeSequenceName;
		}

		public final int getActiveTrackIndex() {
			return activeTrackIndex;
		}

		public final String getActiveTrackName() {
			return activeTrackName;
		}

		public final float getActiveTrackVolume() {
			return activeTrackVolume;
		}

		public final float getBpm() {
			return bpm;
		}

		@Override
		public ControlMode getControlMode() {
			return ControlMode.SETTINGS;
		}

		@Override
		public int getEngineStateCode() {
			return STATE_TRACK_MANAGE;
		}

		public final int getQuantization() {
			return quantization;
		}

		public final int getRoll() {
			return roll;
		}

		public final int getSequenceLengthBars() {
			return sequenceLengthBars;
		}

		public final float getSwing() {
			return swing;
		}

		public final boolean isActiveTrackMuted() {
			return activeTrackMuted;
		}

		public final boolean isSequenceCopied() {
			return copiedSequence != -1;
		}

		public final boolean isSolo() {
			return solo;
		}
	}
	
	/**
	 * Which erase was asked for before pushing ConfirmationState: 1530 for the track, 1540 for the
	 * sequence, -1 for none; onReturn reads it and resets it.
	 */
	private int confirmationContext = -1;

	public TrackManageState(Engine engine) {
		super(engine, loadFromModel(new Data(), engine));
	}

	/**
	 * Fills the given Data from the model under the read lock and returns it. The constructor uses
	 * it for the first snapshot, and refresh uses it to overwrite the existing Data in place.
	 */
	private static Data loadFromModel(Data builder, Engine engine) {
		ModelStore modelStore = engine.getEngineModel();
		modelStore.lockRead();
		try {
			Model model = modelStore.getModel();

			builder.activeSequenceIndex = model.getActiveSequenceIndex();

			Sequence activeSequence = model.getActiveSequence();
			builder.activeTrackIndex = activeSequence.getActiveTrackIndex();
			builder.sequenceLengthBars = activeSequence.getLengthBars();
			builder.activeTrackName = activeSequence.getActiveTrackInfo().getName();
			builder.activeSequenceName = activeSequence.getName();

			builder.bpm = model.getBpm();
			builder.swing = model.getSwing();
			builder.roll = model.getRoll();
			builder.activeTrackVolume = activeSequence.getActiveTrackVolume();
			builder.quantization = model.getQuantization();
			builder.solo = activeSequence.isSolo();
			builder.activeTrackMuted = activeSequence.getActiveTrackInfo().isMuted();
		} finally {
			modelStore.unlockRead();
		}
		
		return builder;
	}

	private void leave() {
		engine.popState();
	}

	/**
	 * Applies a signed delta to the selected field under the write lock and then reloads. With no
	 * field selected nothing happens, and the two name fields match no case, so they are left
	 * unchanged.
	 */
	private void adjustActiveField(int value) {
		if (((Data) data()).activeField != null) {
			ModelStore modelStore = engine.getEngineModel();
			Model model = modelStore.getModel();
			modelStore.lockWrite();
			try {
				switch (((Data) data()).activeField) {
				case SEQUENCE_INDEX:
					// The index wraps one way or the other: with 4 sequences, 0 minus 1 becomes 3
					// and 3 plus 1 becomes 0.
					int seqIndex = model.getActiveSequenceIndex() + value;
					if (seqIndex < 0) {
						seqIndex = model.getSequences().size() - 1;
					} else if (seqIndex >= model.getSequences().size()) {
						seqIndex = 0;
					}
					model.setActiveSequenceByIndex(seqIndex);
					break;
				case TRACK_INDEX:
					// Wraps the same way across Model.TRACKS_PER_SEQUENCE tracks.
					int trackIndex = model.getActiveSequence().getActiveTrackIndex() + value;
					if (trackIndex < 0) {
						trackIndex = Model.TRACKS_PER_SEQUENCE - 1;
					} else if (trackIndex >= Model.TRACKS_PER_SEQUENCE) {
						trackIndex = 0;
					}
					model.getActiveSequence().setActiveTrack(trackIndex);
					break;
				case BPM:
					// One BPM per step, clamped to 40 to 200, so 198 plus 5 gives 200.
					float bpm = model.getBpm() + value;
					if (bpm < 40.0f) {
						bpm = 40.0f;
					} else if (bpm > 200.0f) {
						bpm = 200.0f;
					}
					model.setBpm(bpm);
					break;
				case QUANTIZATION:
					model.toggleQuantization(value);
					
					// reset swing when toggling quantization
					if (value != 0)
						model.setSwing(0);
					
					break;
				case TRACK_VOLUME:
					// Volume moves a hundredth per step: a delta of 5 adds 0.05. Any range limit
					// is left to setActiveTrackVolume.
					model.getActiveSequence().setActiveTrackVolume(
							model.getActiveSequence().getActiveTrackVolume()
									+ value / 100f);
					break;
				case SWING:
					// Swing moves 0.1 per step, with no clamping here.
					model.setSwing(model.getSwing() + value * 0.1f);
					break;
				case ROLL:
					model.toggleRoll(value);

					// Set Quantization to match Roll (no roll turns quantization off)
					if (value != 0) {
						model.setQuantization(model.getRoll() == Model.NO_ROLL ? Model.NO_QUANTIZATION : model.getRoll());
						model.setSwing(0);
					}
					
					break;
				case SEQUENCE_LENGTH:
					model.getActiveSequence().changeLength(value);
					break;
				}
			} finally {
				modelStore.unlockWrite();
			}

			refresh();
		}
	}

	/**
	 * Reads the selected name under the read lock, edits it outside any lock, and writes it back
	 * under the write lock. KEYCODE_DEL drops the last character, but clears the whole text when
	 * it is "untitled". Any other key appends charCode unless it is 0 or a newline. When neither
	 * name field is selected, nothing is written.
	 */
	private void editName(int keyCode, int charCode) {
		ModelStore modelStore = engine.getEngineModel();
		Model model = modelStore.getModel();
		String name = null;

		modelStore.lockRead();
		try {
			if (((Data) data()).activeField == Data.ActiveField.TRACK_NAME) {
				name = model.getActiveSequence().getActiveTrackInfo()
						.getName();
			} else if (((Data) data()).activeField == Data.ActiveField.SEQUENCE_NAME) {
				name = model.getActiveSequence().getName();
			}
		} finally {
			modelStore.unlockRead();
		}

		if (name != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if (name.length() > 0) {
					if (name.equals("untitled")) {
						name = "";
					} else {
						name = name.substring(0, name.length() - 1);
					}
				}
				break;
			default:
				if (charCode != 0 && charCode != '\n')
					name += (char) charCode;
				break;
			}

			modelStore.lockWrite();
			try {
				if (((Data) data()).activeField == Data.ActiveField.TRACK_NAME) {
					model.getActiveSequence().getActiveTrackInfo().setName(name);
				} else if (((Data) data()).activeField == Data.ActiveField.SEQUENCE_NAME) {
					model.getActiveSequence().setName(name);
				}
			} finally {
				modelStore.unlockWrite();
			}

			refresh();
		}
	}

	/**
	 * Selecting the field that is already active deselects it; any other choice replaces it. Reply
	 * 2190 is sent for keyboard fields and 2200 for everything else, including deselection.
	 */
	private void toggleField(Data.ActiveField field) {
		if (((Data) data()).activeField == field) {
			((Data) data()).activeField = null;
			engine.sendReply(EngineMessages.obtain(2200, 0));
			refresh();
		} else {
			((Data) data()).activeField = field;
			
			if (field != null) {
				if (field.showKeyboard) {
					engine.sendReply(EngineMessages.obtain(2190, 0));
				} else {
					engine.sendReply(EngineMessages.obtain(2200, 0));
				}
			} else {
				engine.sendReply(EngineMessages.obtain(2200, 0));
			}
			
			refresh();
		}
	}

	private void startPlayback() {
		engine.pushStateWithExit(new SequencePlaybackState(engine, false), true, true);
	}

	private void confirmEraseSequence() {
		// The index is padded to two digits, so sequence 3 named Drums gives "Erase seq 03 Drums".
		final String confirmMsg = String.format("Erase seq %02d %s",
				((Data) data()).activeSequenceIndex, ((Data) data()).activeSequenceName);
		// Set before the push so onReturn knows which erase was confirmed.
		confirmationContext = 1540;
		engine.pushStateWithExit(new ConfirmationState(engine, confirmMsg),
				true, true);
	}

	private void confirmEraseTrack() {
		final String confirmMsg = String.format("Erase track %02d %s",
				((Data) data()).activeTrackIndex, ((Data) data()).activeTrackName);
		confirmationContext = 1530;
		engine.pushStateWithExit(new ConfirmationState(engine, confirmMsg),
				true, true);
	}

	/**
	 * Overwrites the active sequence with the copied one and renames it from the source's name.
	 * Pasting a sequence onto itself is skipped, but the copy mark is cleared either way.
	 */
	private void pasteSequence() {
		if (((Data) data()).isSequenceCopied()) {
			ModelStore modelStore = engine.getEngineModel();
			final Model model = modelStore.getModel();
			
			modelStore.lockWrite();
			try {
				// The stored index is resolved only now, so it refers to whatever sequence sits at
				// that index at paste time.
				final Sequence copiedSequence = (Sequence) model.getSequences().get(
						((Data) data()).copiedSequence);
				if (copiedSequence != model.getActiveSequence()) {
					// derive a new name from the copied sequence's name
					final String newName = model.generateSequenceName(copiedSequence.getName());
					
					model.getActiveSequence().pasteFrom(copiedSequence);
					model.getActiveSequence().setName(newName);
				}
			} finally {
				modelStore.unlockWrite();
			}
			
			((Data) data()).copiedSequence = -1;
			refresh();
		}
	}

	/**
	 * Copying stores only the active index; sequence contents are read at paste time.
	 */
	private void copySequence() {
		ModelStore modelStore = engine.getEngineModel();
		Model model = modelStore.getModel();
		
		modelStore.lockRead();
		try {
			((Data) data()).copiedSequence = model.getActiveSequenceIndex();
		} finally {
			modelStore.unlockRead();
		}

		refresh();
	}

	private void toggleMute() {
		ModelStore modelStore = engine.getEngineModel();
		Model model = modelStore.getModel();
		
		modelStore.lockWrite();
		try {
			boolean oldState = model.getActiveSequence().getActiveTrackInfo().isMuted();
			model.getActiveSequence().getActiveTrackInfo().setMuted(!oldState);
			
			// Muting a track turns solo off; unmuting leaves solo as it is.
			if (!oldState && model.getActiveSequence().isSolo()) {
				model.getActiveSequence().setSolo(false);
			}
			
		} finally {
			modelStore.unlockWrite();
		}
		
		this.refresh();
	}

	private void toggleSolo() {
		ModelStore modelStore = engine.getEngineModel();
		Model model = modelStore.getModel();
		
		modelStore.lockWrite();
		try {
			boolean oldValue = model.getActiveSequence().isSolo();
			model.getActiveSequence().setSolo(!oldValue);
		} finally {
			modelStore.unlockWrite();
		}
		
		this.refresh();
	}

	private void refresh() {
		loadFromModel((Data) data(), engine);
		fireDataUpdate();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = true;

		// The base state gets the first chance, so codes it handles never reach this switch.
		if (!super.handleMessage(msg)) {
			switch (msg.what) {
				case 1390:
					toggleField(Data.ActiveField.SEQUENCE_INDEX);
					break;
				case 1410:
					toggleField(Data.ActiveField.SEQUENCE_LENGTH);
					break;
				case 1420:
					toggleField(Data.ActiveField.TRACK_INDEX);
					break;
				case 1430:
					toggleField(Data.ActiveField.TRACK_NAME);
					break;
				case 1440:
					toggleField(Data.ActiveField.BPM);
					break;
				case 1460:
					toggleField(Data.ActiveField.TRACK_VOLUME);
					break;
				case 1450:
					toggleField(Data.ActiveField.QUANTIZATION);
					break;
				case 1500:
					toggleField(Data.ActiveField.SWING);
					break;
				case 1505:
					toggleField(Data.ActiveField.ROLL);
					break;
				case 1400:
					toggleField(Data.ActiveField.SEQUENCE_NAME);
					break;
				case 1510:
					copySequence();
					break;
				case 1520:
					pasteSequence();
					break;
				case 1530:
					confirmEraseTrack();
					break;
				case 1540:
					confirmEraseSequence();
					break;
				case 1470:	
					toggleSolo();
					break;
				case 1480:
					toggleMute();
					break;
				case 1120:
					startPlayback();
					break;
				case 1060:
					leave();
					break;
				case 1280:
					// arg1 carries the signed wheel delta.
					adjustActiveField(msg.arg1);
					break;
				case 1490:
					// arg1 is the key code and arg2 the character code.
					editName(msg.arg1, msg.arg2);
					break;
				default:
					processed = false;
			}
		}

		return processed;
	}
	
	@Override
	protected boolean isBackOverridden() {
		// back is handled by this state
		return true;
	}
	
	@Override
	public void onLeave() {
		((Data) data()).activeField = null;
		engine.sendReply(EngineMessages.obtain(2200, 0));
		
		// Save at exit
		engine.getEngineModel().scheduleSave();

		super.onLeave();
	}
	
	@Override
	public void onReturn(EngineState returnState) {
		// Only a ConfirmationState that leaves Boolean.TRUE as the engine result erases anything.
		// The finally block resets the context and calls super even if the erase throws.
		try {
			if (returnState instanceof ConfirmationState
					&& Boolean.TRUE.equals(engine.getResult())) {
				ModelStore modelStore = engine.getEngineModel();
				Model model = modelStore.getModel();
				modelStore.lockWrite();
				try {
					if (confirmationContext == 1530) {
						model.getActiveSequence().clearActiveTrack();
					} else if (confirmationContext == 1540) {
						model.getActiveSequence().clearAllTracks();
					}
				} finally {
					modelStore.unlockWrite();
				}

				refresh();
			}
		} finally {
			confirmationContext = -1;
			
			super.onReturn(returnState);
		}
	}
}
