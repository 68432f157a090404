package com.miderel.apps.mpa.ui.views.state;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.TrackManageState;

final class TrackManageAction implements Runnable {
    final GridStateView view;
    final Engine engine;

    TrackManageAction(GridStateView gridStateView, Engine engine) {
        this.view = gridStateView;
        this.engine = engine;
    }

    @Override
    public void run() {
        // A new TrackManageState is built with this engine on every release. It is pushed with the
        // flags false, true, on the engine thread like every state change.
        this.engine.postRunnable(new Runnable() {
            public void run() {
                engine.pushStateWithExit(new TrackManageState(engine), false, true);
            }
        });
    }
}
