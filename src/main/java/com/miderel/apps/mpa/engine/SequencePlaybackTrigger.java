package com.miderel.apps.mpa.engine;

/**
 * A plain trigger only stops the pad sample; each repeat starts it and stops it again right after.
 */
final class SequencePlaybackTrigger extends RepeatingPadTrigger {

    final SequencePlaybackState state;

    SequencePlaybackTrigger(SequencePlaybackState state, Engine engine) {
        super(engine);
        this.state = state;
    }

    @Override
    public void onPadTrigger(int pad) {
        state.stopPadSample(pad);
    }

    @Override
    public void onPadRepeat(int pad) {
        state.startPadSample(pad);
        state.stopPadSample(pad);
    }
}
