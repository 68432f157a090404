/*
 * Runnable that reschedules itself to repeat a pad on a fixed time grid for as long as that pad
 * stays the trigger's lastPad. It schedules the next run at startTime + runCount * intervalMs, so
 * delays do not add up over a long roll.
 */
package com.miderel.apps.mpa.engine;

import android.os.SystemClock;

final class RepeatTask implements Runnable {

    final RepeatingPadTrigger trigger;
    final int pad;
    final double intervalMs;
    long startTime;
    long lastRunTime;
    int runCount;

    RepeatTask(RepeatingPadTrigger trigger, int pad, double intervalMs) {
        this.trigger = trigger;
        this.pad = pad;
        this.intervalMs = intervalMs;
        this.startTime = -1;
        this.lastRunTime = -1;
        this.runCount = 0;
    }

    @Override
    public void run() {
        // Once lastPad changes or is reset to -1, the task is not rescheduled and the roll stops.
        if (trigger.lastPad == pad) {
            if (lastRunTime == -1) {
                trigger.onPadRepeat(trigger.lastPad);

            } else {
                long uptime = SystemClock.uptimeMillis();
                // Example: with intervalMs 125 and lastRunTime 1000, a run at 1100 fires; a run at
                // 1130 is a full interval late and is skipped.
                if (uptime - lastRunTime < intervalMs) {
                    trigger.onPadRepeat(trigger.lastPad);

                } else {
                    // Running late: this step is skipped
                }
            }

            runCount++;

            // Set after runCount reaches 1, so the first reschedule lands one interval after this
            // first run.
            if (startTime == -1) {
                startTime = SystemClock.uptimeMillis();
            }

            lastRunTime = (long) (startTime + runCount * intervalMs);
            trigger.engine.postRunnableAt(this, lastRunTime);
        }
    }

}
