/*
 * Shared base for store callbacks that handles both failure callbacks the same way: it logs the
 * error under the service's log tag, then sends a status message through the service session.
 */
package com.alvelor.mpastore;

import android.os.Message;
import android.util.Log;

abstract class StoreErrorCallback implements StoreCallback {

    /**
     * Store service.
     */
    final StoreService service;

    /**
     * Sole constructor.
     *
     * @param service Store service
     */
    StoreErrorCallback(final StoreService service) {
        this.service = service;
    }

    @Override
    public void onRequestFailed(final StoreRequestFailedException e) {
        Log.e(StoreService.LOG_TAG, "Request failed", e);
        // Each failure kind gets its own what code, 20001 here and 20002 below, so the receiver
        // can tell a failed request from an unexpected error.
        service.session.send(Message.obtain(null, 20001));
    }

    @Override
    public void onFailure(final Throwable e) {
        Log.e(StoreService.LOG_TAG, "Unexpected error", e);
        service.session.send(Message.obtain(null, 20002));
    }
}
