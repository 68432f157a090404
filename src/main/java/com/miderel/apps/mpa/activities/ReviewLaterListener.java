/*
 * Declining the review prompt dismisses the dialog and shows a short toast saying the app can
 * still be reviewed later from the store app.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.widget.Toast;

final class ReviewLaterListener implements DialogInterface.OnClickListener {
  final SequencerActivity activity;

  ReviewLaterListener(SequencerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    Toast.makeText(
        activity,
        "You can review us later using the Market app",
        Toast.LENGTH_SHORT).show();
  }
}
