/*
 * Runnable that opens its GridStateView's change-lane dialog when run.
 */
package com.miderel.apps.mpa.ui.views.state;

final class ChooseLaneAction implements Runnable {
    final GridStateView view;

    ChooseLaneAction(GridStateView gridStateView) {
        this.view = gridStateView;
    }

    @Override
    public void run() {
        this.view.showChangeLaneDialog();
    }
}
