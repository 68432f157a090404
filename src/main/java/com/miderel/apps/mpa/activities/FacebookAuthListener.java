/*
 * Handles the results of the Facebook dialog started by SharePromptListener, reaching the
 * preferences and activity through that prompt's FacebookShareListener. The Bundle callback saves
 * two values and then shares; the other callbacks only show a toast, and the error ones also write
 * a log entry.
 */
package com.miderel.apps.mpa.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

final class FacebookAuthListener implements DialogListener {

    final SharePromptListener listener;

    FacebookAuthListener(SharePromptListener listener) {
        this.listener = listener;
    }

    public void a(Bundle values) {
        // Stores facebook.b() and facebook.c() under fb.access_token and fb.token_exp, committing
        // synchronously before shareToFacebook runs.
        listener.listener.preferences.edit()
                .putString("fb.access_token", listener.listener.activity.facebook.b())
                .putLong("fb.token_exp", listener.listener.activity.facebook.c())
                .commit();
        listener.listener.activity.shareToFacebook();
    }

    public void a() {
        Toast.makeText(listener.listener.activity, "Facebook sharing canceled", Toast.LENGTH_LONG)
                .show();
    }

    public void a(FacebookError e) {
        Toast.makeText(listener.listener.activity, "Error connecting to Facebook",
                Toast.LENGTH_LONG).show();
        Log.e(ProjectActivity.TAG, "Facebook error: " + e);
    }

    public void a(DialogError e) {
        Toast.makeText(listener.listener.activity, "Error connecting to Facebook",
                Toast.LENGTH_LONG).show();
        Log.e(ProjectActivity.TAG, "Facebook error: " + e);
    }
}
