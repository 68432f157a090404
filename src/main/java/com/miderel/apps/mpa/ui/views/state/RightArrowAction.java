package com.miderel.apps.mpa.ui.views.state;

/**
 * Runs the presenter's nextPage when the right button is released.
 */
final class RightArrowAction implements Runnable {
    final GridStateView view;

    RightArrowAction(GridStateView gridStateView) {
        this.view = gridStateView;
    }

    @Override
    public void run() {
        this.view.gridController.nextPage();
    }
}
