/*
 * Base for pad triggers that turn a press into either a single trigger or a roll of repeats timed
 * from the model's bpm and roll values. lastPad holds the pad currently rolling, and subclasses
 * supply what a trigger and a repeat do.
 */
package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.engine.model.Model;

abstract class RepeatingPadTrigger {

    int lastPad = -1;
    final Engine engine;

    public RepeatingPadTrigger(Engine engine) {
        this.engine = engine;
    }

    public final void resetLastPad() {
        lastPad = -1;
    }

    public abstract void onPadTrigger(int pad);
    public abstract void onPadRepeat(int pad);

    public final void triggerPad(int pad) {

        engine.getEngineModel().lockRead();
        int roll;
        try {
            roll = engine.getEngineModel().getModel().getRoll();
        } finally {
            engine.getEngineModel().unlockRead();
        }

        // A plain trigger happens only when there is no roll and no pad is already active.
        if (roll == Model.NO_ROLL && lastPad == -1) {
            onPadTrigger(pad);
            return;
        }

        // Pressing the pad that is already rolling does nothing; a different pad replaces lastPad,
        // and the old task stops at its next run.
        if (lastPad != pad) {
            engine.getEngineModel().lockRead();
            float bpm;
            try {
                bpm = engine.getEngineModel().getModel().getBpm();
            } finally {
                engine.getEngineModel().unlockRead();
            }
            lastPad = pad;
            // Interval in ms: four beats split into roll steps
            RepeatTask repeatTask = new RepeatTask(this, lastPad, 4.0 / (bpm / 60.0 / 1000.0) / roll);
            // Run immediately so the first repeat fires now and the task schedules its later runs
            // itself.
            repeatTask.run();
        }
    }

    public final void clearLastPad(int pad) {
        this.lastPad = -1;
    }

}
