package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker: the analytics service cannot be had here, so this
 * keeps only the members the app calls and sends nothing over the network. Page views are logged.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /** Debug flag; nothing to switch here. */
    public void a(boolean debug) {
    }

    /** Sample rate; nothing to switch here. */
    public void b(int sampleRate) {
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return accountId != null;
    }

    /** Tracks a page view: logged, never sent. */
    public void a(String pagePath) {
        if (accountId != null)
            Log.i(TAG, "page view " + pagePath);
    }

    /** Stops the session. */
    public void d() {
        accountId = null;
    }
}
