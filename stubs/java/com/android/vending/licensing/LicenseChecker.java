package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the licence library's checker: the licence server cannot be had here, so every
 * check is refused. Whatever the key, policy or device, each checkAccess answers "not licensed"
 * (callback b()) on the main thread, as a server reply would arrive after the call returns.
 */
public class LicenseChecker {

    private final Handler handler;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
        this.handler = new Handler(context.getMainLooper());
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.b();
            }
        });
    }

    /** Drops answers not yet delivered, so none reaches a destroyed screen. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
