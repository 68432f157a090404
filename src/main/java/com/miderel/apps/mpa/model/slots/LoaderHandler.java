package com.miderel.apps.mpa.model.slots;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Forwards messages on the loader thread to the {@link SlotLoader}.
 */
final class LoaderHandler extends Handler {

    final SlotLoader loader;

    LoaderHandler(SlotLoader loader, Looper looper) {
        super(looper);
        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the loader thread's looper and forwards every message unchanged.
        loader.processMessage(msg);
    }
}
