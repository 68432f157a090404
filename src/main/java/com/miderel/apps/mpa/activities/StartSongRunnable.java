/*
 * Opens SongActivity with request code 0, passing the SongEditorInfo under the "info" key that
 * SongActivity.onCreate reads, and then cancels the progress dialog it was given.
 */
package com.miderel.apps.mpa.activities;

import android.app.ProgressDialog;
import android.content.Intent;

import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;

final class StartSongRunnable implements Runnable {
  final SequencerActivity activity;
  final SongEditorInfo info;
  final ProgressDialog dialog;

  StartSongRunnable(SequencerActivity activity, SongEditorInfo info,
      ProgressDialog dialog) {
    this.activity = activity;
    this.info = info;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    Intent intent = new Intent(activity, SongActivity.class);
    intent.putExtra("info", info);
    activity.startActivityForResult(intent, 0);
    dialog.cancel();
  }
}
