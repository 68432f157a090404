/*
 * Implements the settings screen for one sample slot. Start and length are edited on a working
 * SlotSettings copy held in Data, and reach the slot only when applySettings resets it through the
 * slot store. Cut group, volume and pitch are written straight to the slot under the model write
 * lock. Field navigation is a small mode machine: toggleFieldSelection enters selection,
 * confirmField moves from selecting to editing, and adjustValue either moves the active field or
 * changes its value. Before every data update, onBeforeFireDataUpdate recomputes changePending by
 * comparing the slot's settings with the working copy.
 */
package com.miderel.apps.mpa.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.slots.SlotSettings;

import java.io.IOException;
import java.util.Arrays;

/**
 * A state that implements the samplers's slot settings controller.
 *
 */
public final class SlotEditState extends BaseState {

	private static final long serialVersionUID = 1L;

	//---- Constants ----
    static final String className = SlotEditState.class.getName();
    
    //---- Data object ----
    public static final class Data extends BaseStateData {
    	
        private static final long serialVersionUID = 1L;

	    /**
	     * Declaration order matters: moveActiveField steps through values() by index and wraps
	     * around at both ends.
	     */
	    public static enum ActiveField {
	    	START_MIN,
	    	START_SEC,
	    	START_MS,
	    	LENGTH_SEC,
	    	LENGTH_MS,
	    	CUT_GROUP,
	    	VOLUME,
	    	PITCH;
	    }
	    
    	//---- BaseStateData overrides ----
    	@Override protected EngineStateData clone() {
    		// The copy gets slotSettings.clone() in place of the reference it inherited, so it
    		// does not point at the object that adjustField keeps changing.
    		Data result = (Data) super.clone();
    		result.slotSettings = slotSettings.clone();
    		return result;
    	}

    	@Override public ControlMode getControlMode() {
    		return ControlMode.SETTINGS;
    	}
    	
    	@Override public int getEngineStateCode() {
    		return STATE_SLOT_EDIT;
    	}
    	
    	//---- Properties ----
    	//(inputs)
    	int slotState;
    	int slotBrokenReason = 0;
    	int slotCutGroup;
    	float slotVolume;
    	float slotPitch;
    	/**
    	 * Working copy of the slot's settings; the constructor's syncFromSlot(true) fills it, and
    	 * only a full sync replaces it.
    	 */
    	SlotSettings slotSettings = null;
    	
    	String slotName;
    	
    	ActiveField activeField = null;
    	
    	/**
    	 * After any handler these two flags are never both true: confirmField clears one before
    	 * setting the other, and toggleFieldSelection always clears editingField.
    	 */
    	boolean selectingField = false;
    	boolean editingField = false;
    	boolean fineTiming = false;
    	/**
    	 * Recomputed in onBeforeFireDataUpdate rather than set by any handler.
    	 */
    	boolean changePending = false;
    	
    	public final String getSlotName() {
    		return slotName;
    	}
    	
    	public final SlotSettings getSlotSettings() {
    		return slotSettings;
    	}
    	
    	public final int getSlotState() {
    		return slotState;
    	}
    	
    	public final int getSlotBrokenReason() {
    		return slotBrokenReason;
    	}
    	
    	public final int getSlotCutGroup() {
    		return slotCutGroup;
    	}
    	
    	public final float getSlotVolume() {
    		return slotVolume;
    	}
    	
    	public final float getSlotPitch() {
    		return slotPitch;
    	}
    	
    	public final ActiveField getActiveField() {
    		return activeField;
    	}
    	
    	public final boolean isSelectingField() {
    		return selectingField;
    	}
    	
    	public final boolean isEditingField() {
    		return editingField;
    	}
    	
    	public final boolean isFineTiming() {
    		return fineTiming;
    	}
    	
    	public final boolean isChangePending() {
    		return changePending;
    	}
    }
    
	//---- Engine message handlers ----
	@Override public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg))
			return true;
		
		switch (msg.what) {
			case 1280: adjustValue(msg.arg1); break;
			case 1570: refreshWaveform(msg.arg1, msg.arg2); break;
			case 1620: openSourceFile(); break;
			case 1600: applySettings(); break;
			case 1210: playSample();break;
			case 1610: toggleFineTiming(); break;
			case 1580: toggleFieldSelection(); break;
			case 1590: confirmField(); break;
			case 1220: removeSlot(); break;
			case 1120: startPlayback(); break;
			case 1140: onSlotUpdated((Slot) msg.obj); break;
			default: return false;
		}
		return true;
	}

	//---- Message handling methods ----
    private void startPlayback() {
		engine.pushStateWithExit(new SequencePlaybackState(engine, false), true, true);
    }
    
	/**
	 * In selection mode the multiplier moves the highlighted field. In edit mode it changes that
	 * field's value. With neither mode on, or no active field, nothing happens.
	 */
	private void adjustValue(int directionMultiplier) {
		if (((Data) data()).selectingField) {
			moveActiveField(directionMultiplier);
		} else if (((Data) data()).activeField == null) {
			return;
		} else if (((Data) data()).editingField) {
			adjustField(((Data) data()).activeField, directionMultiplier);
		}
	}
	
	/**
	 * Refreshes the slot fields without replacing the edited settings and publishes them. It then
	 * renders the waveform at the requested size on a separate thread.
	 */
	private void refreshWaveform(int width, int height) {
		syncFromSlot(false);
		
		fireDataUpdate();
		
		generateWaveform(width, height);
	}
	
	private void adjustField(Data.ActiveField field, int directionMultiplier) {
		SlotSettings settings = ((Data) data()).slotSettings;
		
		boolean handled = true;
		switch (field) {
			// Time fields change only the working copy. For example, START_MIN with multiplier -1
			// subtracts 60000 ms, and START_MS adds 10 ms per step, or 1 ms with fine timing on.
			case START_MIN: settings.setStartMs(settings.getStartMs() + directionMultiplier * 60 * 1000); break;
			case START_SEC: settings.setStartMs(settings.getStartMs() + directionMultiplier * 1000); break;
			case START_MS: settings.setStartMs(settings.getStartMs() + (((Data) data()).fineTiming ? directionMultiplier : directionMultiplier * 10)); break;
			case LENGTH_SEC: settings.setLengthMs(settings.getLengthMs() + directionMultiplier * 1000); break;
			case LENGTH_MS: settings.setLengthMs(settings.getLengthMs() + (((Data) data()).fineTiming ? directionMultiplier : directionMultiplier * 10)); break;
			default: handled = false;
		}
		
		// The remaining fields live on the slot itself, so they are written under the model write
		// lock and then copied back into Data. For example, VOLUME with multiplier 1 adds 0.1, or
		// 0.01 in fine mode.
		if (!handled) {
			engine.getEngineModel().lockWrite();
			try {
				switch (field) {
					case CUT_GROUP: slot.setCutGroup(slot.getCutGroup() + directionMultiplier); break;
					case VOLUME: slot.setVolume(slot.getVolume() + (((Data) data()).fineTiming ? directionMultiplier / 100f : directionMultiplier / 10f)); break;
					case PITCH: slot.setPitch(slot.getPitch() + (((Data) data()).fineTiming ? directionMultiplier / 100f : directionMultiplier / 10f)); break;
					default: break;
				}
			} finally {
				engine.getEngineModel().unlockWrite();
			}
			
			syncFromSlot(false);
		}

		fireDataUpdate();
	}
	
	private void onSlotUpdated(Slot objSlot) {
		// The comparison is by identity, so updates for any other slot object are ignored. The
		// full sync replaces the working settings, dropping edits that were not applied.
		if (objSlot != slot)
			return;
		
		syncFromSlot(true);
		fireDataUpdate();
	}
	
	/**
	 * sampleDetails decides whether the working SlotSettings is replaced by a fresh clone from the
	 * slot; passing false keeps the user's edits.
	 */
	private void syncFromSlot(boolean sampleDetails) {
		engine.getEngineModel().lockRead();
		try {
			((Data) data()).slotName = slot.getName();
			((Data) data()).slotState = slot.getState();
			((Data) data()).slotBrokenReason = slot.getBrokenReason();
			if (sampleDetails)
				((Data) data()).slotSettings = slot.getSettings().clone();
			
			((Data) data()).slotCutGroup = slot.getCutGroup();
			((Data) data()).slotVolume = slot.getVolume();
			((Data) data()).slotPitch = slot.getPitch();
		} finally {
			engine.getEngineModel().unlockRead();
		}
	}

	private void openSourceFile() {
		// The model is saved with saveNow, not scheduled, before the external activity for the
		// slot's source file is started.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		intent.setDataAndType(Uri.parse(slot.getSourceAudioFile().getUri()), "audio/mp3");

		//Save now
		engine.getEngineModel().saveNow();

		//Open the source audio file in an external application
		engine.getContext().startActivity(intent);
	}

	private void moveActiveField(int directionMultiplier) {
		if (((Data) data()).activeField == null) {
			((Data) data()).activeField = Data.ActiveField.values()[0];
		} else {
			// binarySearch works because values() is in ordinal order and enums compare by
			// ordinal. From PITCH (index 7), a step of +1 gives 8, which wraps to START_MIN; a
			// step of -1 from START_MIN wraps to PITCH.
			int currentFieldPos = Arrays.binarySearch(Data.ActiveField.values(), ((Data) data()).activeField);
			int newFieldPos = currentFieldPos + directionMultiplier;
			if (newFieldPos >= Data.ActiveField.values().length)
				newFieldPos = 0;
			else if (newFieldPos < 0)
				newFieldPos = Data.ActiveField.values().length - 1;
			
			((Data) data()).activeField = Data.ActiveField.values()[newFieldPos];
		}
		
		syncFromSlot(false);
		fireDataUpdate();
	}

	//---- Threading ----
	final Handler handler = new Handler();
	private Thread processingThread;

    private void generateWaveform(int width, int height) {
		// Each call starts a new render thread named after the slot and stores it in
		// processingThread, replacing any earlier reference.
		processingThread = new WaveformRenderThread(this, "Waveform/" + slot.getName(), width, height);
		processingThread.start();
    }
    
    private void playSample() {
    	// The sample is activated on first play; IOException and AudioSystemException are rethrown
    	// as unchecked exceptions.
    	if (!slot.isSampleActivated()) {
    		//Activate sample if needed
    		try {
				slot.activateSample();
			} catch (IOException e) {
	            throw new RuntimeException(e);
			} catch (AudioSystemException e) {
	            throw new RuntimeException(e);
			}
    	}
    	
		slot.playSample();
	}

	private void applySettings() {
		// Settings reach the slot store only while the slot is ready. In any other state, the full
		// resync below replaces the working copy with the slot's current settings.
		if (slot.getState() == Slot.STATE_READY) {
			engine.getSlotStore().resetSlotWithSettings(slot, ((Data) data()).getSlotSettings());
		}
		
		syncFromSlot(true);
		fireDataUpdate();
	}
	
	private void toggleFineTiming() {
		((Data) data()).fineTiming = !((Data) data()).fineTiming;
		fireDataUpdate();
	}
	
	private void confirmField() {
		if (((Data) data()).editingField) {
			((Data) data()).editingField = false;
		} else if (((Data) data()).selectingField) {
			((Data) data()).selectingField = false;
			((Data) data()).editingField = true;
		}
		
		fireDataUpdate();
	}
	
	private void toggleFieldSelection() {
		if (((Data) data()).selectingField)
			((Data) data()).selectingField = false;
		else {
			((Data) data()).selectingField = true;
			// A zero step selects START_MIN when no field is active and otherwise keeps the
			// current field.
			moveActiveField(0);
		}
		
		((Data) data()).editingField = false;
		
		fireDataUpdate();
	}
	
	private void removeSlot() {
		engine.getSlotStore().removeSlot(slot);
	}
	
	//Life cycle control
	@Override public void onEnter() {
		super.onEnter();
		// Entering the editor stops every sample the slot store is playing.
		engine.getSlotStore().stopAllSamples();
	}
	@Override public void onLeave() {
		// Leaving schedules a save, which covers the cut group, volume and pitch changes written
		// directly to the slot.
		engine.getEngineModel().scheduleSave();
		super.onLeave();
	}

    //---- Properties ----
    final Slot slot;

	//---- BaseState overrides ----
	@Override protected void onBeforeFireDataUpdate() {
		// Under the read lock, changePending becomes true whenever the slot's own settings are not
		// equal to the working copy.
		super.onBeforeFireDataUpdate();
		
		ModelStore engineModel = engine.getEngineModel();
		engineModel.lockRead();
		try {
			((Data) data()).changePending = !slot.getSettings().equals(((Data) data()).slotSettings);
		} finally {
			engineModel.unlockRead();
		}
	}
	
    //---- Public methods ----
	public SlotEditState(Engine engine, Slot slot) {
        // Data starts empty. The slot must be assigned before syncFromSlot(true), which reads it
        // and fills in the working settings.
        super(engine, new Data());

        this.slot = slot;

        syncFromSlot(true);
	}
}
