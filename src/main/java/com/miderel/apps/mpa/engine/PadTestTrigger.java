/*
 * On a first press, starts the pad's slot. On each roll repeat, stops that slot and starts it
 * again.
 */
package com.miderel.apps.mpa.engine;

final class PadTestTrigger extends RepeatingPadTrigger {

    final PadTestState state;

    PadTestTrigger(PadTestState state, Engine engine) {
        super(engine);
        this.state = state;
    }

    @Override
    public void onPadTrigger(int pad) {
        state.startPadSlot(pad);
    }

    @Override
    public void onPadRepeat(int pad) {
        state.stopPadSlot(pad);
        state.startPadSlot(pad);
    }

}
