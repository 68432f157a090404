/*
 * Click handler for a close button that dismisses the dialog passed to its constructor, with no
 * other state change.
 */
package com.miderel.apps.mpa.activities;

import android.app.Dialog;
import android.view.View;

final class CloseDialogListener implements View.OnClickListener {
  final SequencerActivity activity;
  final Dialog dialog;

  CloseDialogListener(SequencerActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
  }
}
