/*
 * Sequence playback state that keeps keyboard control: message 1650 still plays a note through
 * KeyboardState.playNote with msg.arg1 as the note index, while the base playback class handles
 * the rest. The slot is either given by the caller or looked up from the model's keyboard slot id.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.streamer.AudioStreamerListener;
import com.miderel.apps.mpa.model.streamer.MixDownProgressListener;

public final class KeyboardSequencePlaybackState extends BaseSequencePlaybackState implements MixDownProgressListener, AudioStreamerListener {
    /**
     * Same keyboard control mode as KeyboardState.Data, but this class reports state code 16.
     */
    public static final class Data extends BaseSequencePlaybackState.Data {
        private static final long serialVersionUID = 1;

        @Override
        public ControlMode getControlMode() {
            return ControlMode.KEYBOARD;
        }

        @Override
        public int getEngineStateCode() {
            return STATE_KEYBOARD_SEQUENCE_PLAYBACK;
        }
    }

    private static final long serialVersionUID = 1;
    /**
     * Set once in either constructor and used for every note.
     */
    private Slot slot;

    public KeyboardSequencePlaybackState(Engine engine, Slot slot, boolean restorePrompt) {
        super(engine, new Data(), restorePrompt);
        this.slot = slot;
    }

    /**
     * Looks up the keyboard slot under the model read lock; the finally releases it even if the
     * lookup throws.
     */
    public KeyboardSequencePlaybackState(Engine engine, boolean restorePrompt) {
        super(engine, new Data(), restorePrompt);
        engine.getEngineModel().lockRead();
        try {
            Model model = engine.getEngineModel().getModel();
            this.slot = model.findSlotById(model.getKeyboardSlotId());
        } finally {
            engine.getEngineModel().unlockRead();
        }
    }

    /**
     * A null slot makes this a no-op, because playNote checks for null.
     */
    private void playKeyboardNote(int noteIndex) {
        KeyboardState.playNote(this.engine, this.slot, noteIndex);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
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
}
