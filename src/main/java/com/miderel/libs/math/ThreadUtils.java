package com.miderel.libs.math;

import android.os.HandlerThread;
import android.util.Log;

public abstract class ThreadUtils {

    private static final String LOG_TAG = ThreadUtils.class.getSimpleName();

    private ThreadUtils() {
    }

    /**
     * Utility method to quit a HandlerThread and wait for its termination.
     *
     * @param thread        a HandlerThread
     * @param timeoutMillis join timeout in milliseconds
     */
    public static void quitAndJoin(HandlerThread thread, final int timeoutMillis) {
        // quit only asks the looper to stop, so the join afterwards is needed to wait for the
        // thread to end.
        thread.quit();
        ThreadUtils.joinWithTimeout(thread, timeoutMillis);
    }

    /**
     * Utility method to join a thread with a timeout.
     *
     * @param thread        a thread to join
     * @param timeoutMillis join timeout in milliseconds
     */
    public static void joinWithTimeout(Thread thread, final int timeoutMillis) {
        try {
            // A timeout of 0 waits without limit, following Thread.join.
            thread.join(timeoutMillis);
        } catch (InterruptedException e) {
            // Interruption is only logged, and the method still goes on to the liveness check.
            Log.w(LOG_TAG, "interrupted waiting for " + thread.getName() + " to stop");
        }

        // A join that times out does not throw, so this log entry is the only sign the thread
        // outlived the wait.
        if (thread.isAlive()) {
            Log.w(ThreadUtils.LOG_TAG, thread.getName() + " is still running");
        }
    }
}
