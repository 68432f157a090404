package com.miderel.apps.mpa.engine;

import android.os.Message;

/**
 * Builds the messages that the UI posts to the engine and the engine sends back to the UI: a code
 * (what), arguments and an optional object, with no target. The callers use several names for the
 * one factory; all of them end in {@link #obtain(int, int, int, Object)}.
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

    public static Message create(int what, int arg1, Object obj) {
        return obtain(what, arg1, 0, obj);
    }

    public static Message create(int what, int arg1) {
        return obtain(what, arg1, 0, null);
    }

    public static Message createMessage(int what, int arg1, int arg2, Object obj) {
        return obtain(what, arg1, arg2, obj);
    }

    public static Message createMessage(int what, int arg1, Object obj) {
        return obtain(what, arg1, 0, obj);
    }

    public static Message createMessage(int what, int arg1) {
        return obtain(what, arg1, 0, null);
    }

    public static Message createObjectMessage(int what, int arg1, Object obj) {
        return obtain(what, arg1, 0, obj);
    }

    public static Message obtainMessage(int what, int arg1, Object obj) {
        return obtain(what, arg1, 0, obj);
    }

    public static Message message(int what, int arg1) {
        return obtain(what, arg1, 0, null);
    }
}
