/*
 * WAV button of the render choice dialog: it starts SongActivity.renderSong with mp3 set to false.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class RenderWavListener implements DialogInterface.OnClickListener {
  final SongActivity activity;

  RenderWavListener(SongActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.renderSong(false);
  }
}
