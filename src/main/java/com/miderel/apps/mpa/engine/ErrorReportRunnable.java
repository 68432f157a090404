/*
 * Records a throwable as the sample list state's error and fires one data update so observers see
 * the failure.
 */
package com.miderel.apps.mpa.engine;

final class ErrorReportRunnable implements Runnable {

    final SampleListState state;
    final Throwable error;

    ErrorReportRunnable(SampleListState state, Throwable error) {
        this.state = state;
        this.error = error;
    }

    @Override
    public void run() {
        ((SampleListState.Data) state.data()).error = error;
        state.fireDataUpdate();
    }
}
