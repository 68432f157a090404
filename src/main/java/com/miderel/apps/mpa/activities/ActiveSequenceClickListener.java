/*
 * Forwards clicks on the active-sequence button to SongActivity.chooseSequence, which opens the
 * sequence picker dialog.
 */
package com.miderel.apps.mpa.activities;

import android.view.View;

final class ActiveSequenceClickListener implements View.OnClickListener {
  final SongActivity activity;

  ActiveSequenceClickListener(SongActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.chooseSequence();
  }
}
