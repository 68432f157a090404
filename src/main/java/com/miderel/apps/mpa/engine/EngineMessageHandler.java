/*
 * Routes each message that arrives on the given looper's thread straight to the engine's
 * handleEngineMessage, so engine messages are handled on that thread.
 */
package com.miderel.apps.mpa.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class EngineMessageHandler extends Handler {

    final Engine engine;

    EngineMessageHandler(Engine engine, Looper looper) {
        super(looper);
        this.engine = engine;
    }

    @Override
    public void handleMessage(Message msg) {
        engine.handleEngineMessage(msg);
    }
}
