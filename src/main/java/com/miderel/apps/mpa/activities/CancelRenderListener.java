package com.miderel.apps.mpa.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Cancel button of the render dialog: it closes that dialog and shows the canceling dialog.
 */
final class CancelRenderListener implements DialogInterface.OnClickListener {
  final SongActivity activity;
  final ProgressDialog cancelingDialog;

  CancelRenderListener(SongActivity activity, ProgressDialog cancelingDialog) {
    this.activity = activity;
    this.cancelingDialog = cancelingDialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    // The render thread sees this through isCancelled(). The canceling dialog stays up until
    // onRendered dismisses it.
    activity.canceled.set(true);
    cancelingDialog.show();
  }
}
