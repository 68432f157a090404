package com.miderel.apps.mpa.engine;

import android.os.Message;

/**
 * Builds the messages that the UI posts to the engine and the engine sends back to the UI: a code
 * (what), arguments and an optional object, with no target. The shorter forms leave arg2 at 0 and
 * the object null.
 */
public final class EngineMessages {

    private EngineMessages() {
    }

    public static Message obtain(int what, int arg1, int arg2, Object obj) {
        return Message.obtain(null, what, arg1, arg2, obj);
    }

    public static Message obtain(int what, int arg1, Object obj) {
        return obtain(what, arg1, 0, obj);
    }

    public static Message obtain(int what, int arg1) {
        return obtain(what, arg1, 0, null);
    }
}
