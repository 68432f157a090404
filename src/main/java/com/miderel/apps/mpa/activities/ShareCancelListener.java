/*
 * Dialog button handler that cancels its dialog on click; no Facebook call or sharing happens.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class ShareCancelListener implements DialogInterface.OnClickListener {
    final FacebookShareListener listener;

    ShareCancelListener(FacebookShareListener listener) {
        this.listener = listener;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
