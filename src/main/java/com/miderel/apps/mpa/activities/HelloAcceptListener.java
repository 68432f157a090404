/*
 * Click handler that binds one dialog to the sequencer activity; the dismissal runs before the
 * activity call, so whatever that call shows appears with this dialog already closed.
 */
package com.miderel.apps.mpa.activities;

import android.app.Dialog;
import android.view.View;

/**
 * Closes this dialog, then calls the activity's showVideosToastOnce.
 */
final class HelloAcceptListener implements View.OnClickListener {
  final SequencerActivity activity;
  final Dialog dialog;

  HelloAcceptListener(SequencerActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    activity.showVideosToastOnce();
  }
}
