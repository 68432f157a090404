/*
 * Calls TrackRecordPrepareState.playAndRecordPad with the prepare state's recorder and engine for
 * the first trigger and for each roll repeat, so a roll makes one call per step.
 */
package com.miderel.apps.mpa.engine;

final class TrackRecordPrepareTrigger extends RepeatingPadTrigger {

    final TrackRecordPrepareState state;


    TrackRecordPrepareTrigger(TrackRecordPrepareState state, Engine engine) {
        super(engine);
        this.state = state;
    }

    @Override
    public void onPadTrigger(int pad) {
        TrackRecordPrepareState.playAndRecordPad(pad, state.recorder, state.getEngine());
    }

    @Override
    public void onPadRepeat(int pad) {
        TrackRecordPrepareState.playAndRecordPad(pad, state.recorder, state.getEngine());
    }
}
