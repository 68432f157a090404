/*
 * Named background thread that runs the song model's render with the callback, handler and format
 * flag chosen in renderSong, keeping the long render off the UI thread.
 */
package com.miderel.apps.mpa.activities;

import android.os.Handler;

import com.miderel.apps.mpa.ui.views.song.RenderingCallback;

final class RenderThread extends Thread {
  final SongActivity activity;
  final RenderingCallback callback;
  final Handler handler;
  final boolean mp3;

  RenderThread(SongActivity activity, String name,
      RenderingCallback callback, Handler handler, boolean mp3) {
    super(name);
    this.activity = activity;
    this.callback = callback;
    this.handler = handler;
    this.mp3 = mp3;
  }

  @Override
  public void run() {
    activity.editor.getModel().render(callback, handler, mp3);
  }
}
