/*
 * Pad-mode state that forwards pad press and release messages to a PadTestTrigger, toggles an
 * overdub flag reported by replies 2170 and 2180, and pushes recording, playback, sample-loading
 * and program-activation states. Message 1250 resyncs the data and then, like 1170, 1190 and 1270,
 * reopens program activation. A return from any state other than ProgramActivationState resyncs
 * and reopens activation too, and every return resets overdub.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

import com.miderel.apps.mpa.model.slots.Slot;

public class PadTestState extends BaseState {
    public static class Data extends StatusData {
        private static final long serialVersionUID = 1;

        public Data() {
            super(STATE_PAD_TEST);
        }
    }

    private static final long serialVersionUID = 1;
    private static final String TAG = PadTestState.class.getSimpleName();
    /**
     * Toggled by toggleOverdub and reset to false on every return.
     */
    private boolean overdub = false;
    /**
     * Created once in the constructor with this state and the engine; its last pad is reset on
     * exit.
     */
    private RepeatingPadTrigger roller;

    public PadTestState(Engine engine) {
        super(engine, new Data());
        ((Data) data()).fillFromEngine(engine);
        this.roller = new PadTestTrigger(this, getEngine());
    }

    private void toggleOverdub() {
        this.overdub = !this.overdub;
        sendOverdubState();
    }

    private void releasePad(int index) {
        this.roller.clearLastPad(index);
    }

    private void sendOverdubState() {
        engine.sendReply(EngineMessages.obtain(this.overdub ? 2170 : 2180, 0));
    }

    private void pressPad(int index) {
        this.roller.triggerPad(index);
    }

    private void startPlayback() {
        engine.pushState(new SequencePlaybackState(engine, false), false);
    }

    /**
     * Package-level entry points taking a pad id; a pad with no slot in the active program is
     * ignored.
     */
    final void stopPadSlot(int padId) {
        Slot slot = getSlot(engine, padId);
        if (slot != null) {
            engine.getSlotStore().stopSlot(slot);
        }
    }

    private void startRecording() {
        engine.pushStateWithExit(new TrackRecordPrepareState(engine, ControlMode.PADS, this.overdub), true, true);
    }

    final void startPadSlot(int padId) {
        Slot slot = getSlot(engine, padId);
        if (slot != null) {
            engine.getSlotStore().playSlot(slot);
        }
    }

    private void requestSampleLoad() {
        startSampleLoading();
    }

    private void refreshFromEngine() {
        syncDataFromEngine();
    }

    private void syncDataFromEngine() {
        ((Data) data()).fillFromEngine(engine);
        fireDataUpdate();
    }

    /**
     * Reads the active program's slot for the pad under the model read lock; the result may be
     * null, which both callers check.
     */
    protected static Slot getSlot(Engine engine, int padIdx) {
        engine.getEngineModel().lockRead();
        try {
            return engine.getEngineModel().getModel().getProgramSet().getActiveProgram().getSlotForPad(padIdx);
        } finally {
            engine.getEngineModel().unlockRead();
        }
    }

    /**
     * Pushes the loading state only while the slot store reports loading, so on entry with nothing
     * loading this does nothing.
     */
    private void startSampleLoading() {
        if (engine.getSlotStore().isLoading()) {
            engine.pushStateWithExit(new SampleLoadingState(engine), true, true);
        }
    }

    private void openProgramActivation() {
        engine.pushStateWithExit(new ProgramActivationState(engine), true, true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        if (!super.handleMessage(msg)) {
            switch (msg.what) {
                case 1010:
                    pressPad(msg.arg1);
                    return handled;
                case 1020:
                    releasePad(msg.arg1);
                    return handled;
                case 1120:
                    startPlayback();
                    return handled;
                case 1140:
                    requestSampleLoad();
                    return handled;
                case 1170:
                case 1190:
                case 1270:
                    break;
                case 1250:
                    refreshFromEngine();
                    break;
                case 1360:
                    startRecording();
                    return handled;
                case 1370:
                    toggleOverdub();
                    return handled;
                // Unrecognized messages return false without opening program activation.
                default:
                    return false;
            }
            // the cases that break out of the switch reactivate the program
            openProgramActivation();
        }
        return handled;
    }

    /**
     * On entry only sample loading is checked; program activation is opened later, from onReturn
     * or after the messages that break out of the switch.
     */
    @Override
    public void onEnter() {
        startSampleLoading();
    }

    @Override
    public void onExit() {
        this.roller.resetLastPad();
        super.onExit();
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }

    @Override
    public void onReturn(EngineState returnedState) {
        syncDataFromEngine();
        // Skipping the ProgramActivationState case stops a return from activation from pushing
        // activation again.
        if (!(returnedState instanceof ProgramActivationState)) {
            openProgramActivation();
        }
        // Overdub is cleared on every return, including after recording, and the cleared value is
        // sent.
        this.overdub = false;
        sendOverdubState();
    }
}
