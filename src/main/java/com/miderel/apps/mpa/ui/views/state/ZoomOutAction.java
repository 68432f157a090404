package com.miderel.apps.mpa.ui.views.state;

import com.miderel.apps.mpa.engine.Engine;

final class ZoomOutAction implements Runnable {
    final GridStateView view;
    final Engine engine;

    ZoomOutAction(GridStateView gridStateView, Engine engine) {
        this.view = gridStateView;
        this.engine = engine;
    }

    @Override
    public void run() {
        // Same order as zoom-in: zoom the grid out first, then post 1750.
        this.view.gridController.zoomOut();
        this.engine.postEmptyMessage(1750);
    }
}
