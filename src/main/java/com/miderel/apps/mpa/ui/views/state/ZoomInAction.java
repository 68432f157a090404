/*
 * Runnable for the zoom-in button: it zooms the grid presenter in, then posts the empty engine
 * message 1750.
 */
package com.miderel.apps.mpa.ui.views.state;

import com.miderel.apps.mpa.engine.Engine;

final class ZoomInAction implements Runnable {
    final GridStateView view;
    final Engine engine;

    ZoomInAction(GridStateView gridStateView, Engine engine) {
        this.view = gridStateView;
        this.engine = engine;
    }

    @Override
    public void run() {
        this.view.gridController.zoomIn();
        this.engine.postEmptyMessage(1750);
    }
}
