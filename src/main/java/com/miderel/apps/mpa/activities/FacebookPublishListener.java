/*
 * Reports how a Facebook dialog opened from the project screen ended: completion shows a long
 * thank-you toast, a cancel does nothing, and both error kinds are logged under the project
 * activity's tag.
 */
package com.miderel.apps.mpa.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

final class FacebookPublishListener implements DialogListener {
    final ProjectActivity activity;

    FacebookPublishListener(ProjectActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when the dialog completes; the returned values are not read, so only the toast
     * follows.
     */
    public void a(Bundle values) {
        Toast.makeText(activity, "Thanks a lot for sharing us on Facebook!", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * A cancel is ignored without any message.
     */
    public void a() {
    }

    /**
     * Errors are only logged; the user is shown nothing.
     */
    public void a(FacebookError e) {
        Log.e(ProjectActivity.TAG, "Facebook error: " + e);
    }

    public void a(DialogError e) {
        Log.e(ProjectActivity.TAG, "Facebook error: " + e);
    }
}
