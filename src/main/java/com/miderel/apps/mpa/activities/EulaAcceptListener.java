/*
 * Accepting the EULA closes its dialog and then calls SequencerActivity.showHelloDialog, so the
 * greeting appears only after the agreement is dismissed.
 */
package com.miderel.apps.mpa.activities;

import android.app.Dialog;
import android.view.View;

final class EulaAcceptListener implements View.OnClickListener {
  final SequencerActivity activity;
  final Dialog dialog;

  EulaAcceptListener(SequencerActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    activity.showHelloDialog();
  }
}
