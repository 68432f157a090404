/*
 * Release-decay touch handler. On release it first lets the base class handle the event, then runs
 * the given action.
 */
package com.miderel.apps.mpa.ui.views.state;

import android.view.MotionEvent;

import com.miderel.apps.mpa.ui.views.PadModel;
import com.miderel.apps.mpa.ui.views.ReleaseDecayHandler;

final class RunAfterTouchListener extends ReleaseDecayHandler {
    final GridStateView view;
    final Runnable action;

    RunAfterTouchListener(GridStateView view, PadModel padModel, float decay, Runnable action) {
        super(padModel, decay);
        this.view = view;
        this.action = action;
    }

    @Override
    public void onRelease(MotionEvent motionEvent) {
        super.onRelease(motionEvent);
        this.action.run();
    }
}
