/*
 * Runnable posted to Clock's Handler; each run performs one tick, which schedules the next one.
 */
package com.miderel.apps.mpa.ui.touch;

final class ClockTick implements Runnable {

    final Clock clock;

    ClockTick(Clock clock) {
        this.clock = clock;
    }

    @Override
    public void run() {
        this.clock.tick();
    }

}
