/*
 * Delayed task from RenderCallback that asks SongActivity to show the share dialog for the
 * rendered MP3 path.
 */
package com.miderel.apps.mpa.activities;

final class ShareRunnable implements Runnable {
  final RenderCallback callback;
  final String path;

  ShareRunnable(RenderCallback callback, String path) {
    this.callback = callback;
    this.path = path;
  }

  @Override
  public void run() {
    callback.activity.showShareDialog(path);
  }
}
