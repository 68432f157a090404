/*
 * Keyboard-mode state that plays notes on the keyboard slot, tracks an overdub flag and pushes
 * record or playback states. The slot is assigned only in onReturn, so notes played before the
 * first return are dropped by the null check in playNote. Each overdub change and each return
 * sends reply 2170 when overdub is on and 2180 when it is off.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.apps.mpa.model.tuning.Tuning;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.ui.views.KeyboardModel;

import java.io.IOException;

public class KeyboardState extends BaseState {
    public static class Data extends StatusData {
        private static final long serialVersionUID = 1;

        public Data() {
            super(STATE_KEYBOARD);
        }

        @Override
        public ControlMode getControlMode() {
            return ControlMode.KEYBOARD;
        }
    }

    private static final long serialVersionUID = 1;
    private static final String TAG = KeyboardState.class.getSimpleName();
    private Slot slot;
    /**
     * Passed to TrackRecordPrepareState when recording starts; this class does not reset it on
     * return.
     */
    private boolean overdub = false;

    public KeyboardState(Engine engine) {
        super(engine, new Data());
        ((Data) data()).fillFromEngine(engine);
    }

    private void startRecording() {
        engine.pushStateWithExit(new TrackRecordPrepareState(engine, ControlMode.KEYBOARD, this.overdub), true, true);
    }

    private void playKeyboardNote(int noteIndex) {
        playNote(engine, this.slot, noteIndex);
    }

    private void startPlayback() {
        engine.pushStateWithExit(new KeyboardSequencePlaybackState(engine, this.slot, false), false, true);
    }

    private void toggleOverdub() {
        this.overdub = !this.overdub;
        sendOverdubState();
    }

    private void sendOverdubState() {
        engine.sendReply(EngineMessages.obtain(this.overdub ? 2170 : 2180, 0));
    }

    /**
     * Shared with KeyboardSequencePlaybackState. Plays at full volume, pitched by
     * Tuning.frequencyRatio between the index of C in octave 4 and the requested index.
     */
    static void playNote(Engine engine, Slot slot, int index) {
        if (slot != null) {
            engine.getSlotStore().playSlotWithVolume(slot, 1.0f, (float) Tuning.frequencyRatio(KeyboardModel.noteToIndex(4, KeyboardModel.NOTE_C), index));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case 1120:
                    startPlayback();
                    break;
                case 1360:
                    startRecording();
                    break;
                case 1370:
                    toggleOverdub();
                    break;
                case 1650:
                    playKeyboardNote(msg.arg1);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Refreshes the data, resends the overdub state and updates slot activations. It then
     * re-fetches the keyboard slot, which may have changed while another state was on top, and
     * activates its sample.
     */
    @Override
    public void onReturn(EngineState returnedState) {
        super.onReturn(returnedState);
        ((Data) data()).fillFromEngine(this.engine);
        fireDataUpdate();
        sendOverdubState();
        this.engine.getSlotStore().updateActivations();
        this.slot = this.engine.getSlotStore().getKeyboardSlot();
        if (this.slot != null) {
            try {
                this.slot.activateSample();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (AudioSystemException e2) {
                throw new RuntimeException(e2);
            }
        }
    }
}
