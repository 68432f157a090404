/*
 * On click, dismisses the dialog, then shares through the activity at once when facebook.a()
 * returns true; otherwise it first calls facebook.a with the activity, a "publish_stream" array
 * and a FacebookAuthListener.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class SharePromptListener implements DialogInterface.OnClickListener {
    final FacebookShareListener listener;

    SharePromptListener(FacebookShareListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (!listener.activity.facebook.a()) {
            listener.activity.facebook.a(listener.activity,
                    new String[]{
                        "publish_stream"
                    }, new FacebookAuthListener(this));
        } else {
            listener.activity.shareToFacebook();
        }
    }
}
