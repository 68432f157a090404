package com.miderel.apps.mpa.engine;

/**
 * A plain trigger starts the pad sample; each repeat stops it and starts it afresh.
 */
final class SequencePlaybackTrigger extends RepeatingPadTrigger {

    final SequencePlaybackState state;

    SequencePlaybackTrigger(SequencePlaybackState state, Engine engine) {
        super(engine);
        this.state = state;
    }

    @Override
    public void onPadTrigger(int pad) {
        state.startPadSample(pad);
    }

    @Override
    public void onPadRepeat(int pad) {
        state.stopPadSample(pad);
        state.startPadSample(pad);
    }
}
