package com.miderel.apps.mpa.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Cancel button of the render dialog. The field is the canceling dialog, not the dialog passed in.
 */
final class CancelRenderListener implements DialogInterface.OnClickListener {
  final SongActivity activity;
  final ProgressDialog dialog;

  CancelRenderListener(SongActivity activity, ProgressDialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    // The render thread sees this through isCancelled(). The canceling dialog stays up until
    // onRendered dismisses it.
    activity.canceled.set(true);
    this.dialog.show();
  }
}
