/*
 * Calls TrackRecordPrepareState.playAndRecordPad with the recording state's recorder for the first
 * trigger and for each roll repeat, with no stop before a repeat.
 */
package com.miderel.apps.mpa.engine;

final class TrackRecordingTrigger extends RepeatingPadTrigger {

    final TrackRecordingState state;

    TrackRecordingTrigger(TrackRecordingState state, Engine engine) {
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
