/*
 * Forwards every message this Handler receives to the owning StoreService's dispatchMessage, so
 * the message handling lives in the service.
 */
package com.alvelor.mpastore;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
    /**
     * Store service.
     */
    final StoreService service;

    /**
     * Sole constructor.
     *
     * @param service Store service.
     */
    ServiceHandler(final StoreService service) {
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // messages are handled on that thread.
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(final Message msg) {
        service.dispatchMessage(msg);
    }
}
