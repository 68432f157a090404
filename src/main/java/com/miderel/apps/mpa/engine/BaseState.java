/*
 * Common base for engine states: it holds the engine and the state's data, and fireDataUpdate runs
 * a subclass hook before the engine sends a clone of that data. handleMessage answers the shared
 * messages and returns false for the rest, so subclasses handle those after calling super.
 * isBlocking, isBackOverridden and isKeybOverridden let subclasses switch the shared behaviour
 * off.
 */
package com.miderel.apps.mpa.engine;

import android.os.Message;

abstract class BaseState implements EngineState {

    private static final long serialVersionUID = 1L;

    private static final String logTag = BaseState.class.getSimpleName();

    protected final Engine engine;

    private BaseStateData data;

    /**
     * Starts true, so unless setExitOnNext changes it, the engine exits and removes this state
     * when another state is pushed over it.
     */
    private boolean exitOnNext = true;

    public BaseState(Engine engine, BaseStateData data) {
        this.engine = engine;
        this.data = data;
    }

    private void openKeyboardIfAllowed() {
        // Skipped when this state is blocking or a keyboard is already on top. keepPreviousState
        // true leaves the current state on the stack, and the keyboard's own exitOnNext is false.
        if (!isBlocking() && !(engine.getCurrentState() instanceof KeyboardState)) {
            engine.pushStateWithExit(new KeyboardState(engine), false, true);
        }
    }

    private void openSampleDeckIfAllowed() {
        if (!isBlocking() && !(engine.getCurrentState() instanceof SampleDeckState)) {
            engine.pushState(new SampleDeckState(engine), true);
        }
    }

    private void stopAllSounds() {
        engine.stopSources();
    }

    private void openModeSelectionIfAllowed() {
        if (!isBlocking()) {
            engine.pushState(new ModeSelectionState(engine), true);
        }
    }

    protected final void changeData(BaseStateData data) {
        this.data = data;
    }

    protected final BaseStateData data() {
        return data;
    }

    protected final void fireDataUpdate() {
        onBeforeFireDataUpdate();
        engine.sendStateData();
    }

    @Override
    public final EngineStateData getDataClone() {
        return data.clone();
    }

    @Override
    public final Engine getEngine() {
        return engine;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 1050:
            openModeSelectionIfAllowed();
            return true;
        case 1060:
            // When back is overridden, the message is left unhandled so that a subclass switch can
            // take it.
            if (!isBackOverridden()) {
                // normal state behavior
                onBackDown();
                return true;
            } else {
                // do nothing, handled by child classes
                return false;
            }
        case 1240:
            stopAllSounds();
            return true;
        case 1640:
            if (!isKeybOverridden()) {
                // normal state behavior
                openKeyboardIfAllowed();
                return true;
            } else {
                // do nothing, handled by child classes
                return false;
            }
        case 1180:
            openSampleDeckIfAllowed();
            return true;
        default:
            return false;
        }
    }

    protected boolean isBackOverridden() {
        return false;
    }

    protected boolean isBlocking() {
        return false;
    }

    @Override
    public final boolean isExitOnNext() {
        return exitOnNext;
    }

    protected boolean isKeybOverridden() {
        return false;
    }

    /**
     * Back unwinds the whole stack to the root state, not just one level.
     */
    protected final void onBackDown() {
        engine.resetToRootState();
    }

    protected void onBeforeFireDataUpdate() {
        // override in children
    }

    @Override
    public void onEnter() {
        // do nothing
    }

    @Override
    public void onExit() {
        // do nothing
    }

    @Override
    public void onHardwareBack() {
        if (!isBackOverridden()) {
            onBackDown();
        }
    }

    @Override
    public void onLeave() {
        // do nothing
    }

    @Override
    public void onReturn(EngineState previousState) {
        // do nothing
    }

    @Override
    public final void setExitOnNext(boolean exitOnNext) {
        this.exitOnNext = exitOnNext;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
