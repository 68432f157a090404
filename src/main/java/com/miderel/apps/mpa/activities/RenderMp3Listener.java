/*
 * MP3 button of the render choice dialog: it starts SongActivity.renderSong with mp3 set to true.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

final class RenderMp3Listener implements DialogInterface.OnClickListener {
  final SongActivity activity;

  RenderMp3Listener(SongActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.renderSong(true);
  }
}
