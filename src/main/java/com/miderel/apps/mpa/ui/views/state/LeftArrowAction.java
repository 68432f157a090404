package com.miderel.apps.mpa.ui.views.state;

/**
 * Runs the presenter's previousPage when the left button is released.
 */
final class LeftArrowAction implements Runnable {
    final GridStateView view;

    LeftArrowAction(GridStateView gridStateView) {
        this.view = gridStateView;
    }

    @Override
    public void run() {
        this.view.gridController.previousPage();
    }
}
