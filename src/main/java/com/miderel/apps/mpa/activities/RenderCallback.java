/*
 * Relays a song render's progress and outcome to SongActivity's UI. It reports cancellation from
 * the activity's shared flag, updates the render dialog per stage, toasts failures, and on success
 * closes both dialogs, offers the file to a player and, for MP3 output, posts the share prompt on
 * the handler created in renderSong.
 */
package com.miderel.apps.mpa.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.miderel.apps.mpa.ui.views.song.RenderingCallback;
import com.miderel.apps.mpa.ui.views.song.SongModel.RenderingFailure;
import com.miderel.apps.mpa.ui.views.song.SongModel.RenderingStage;

final class RenderCallback implements RenderingCallback {
  final SongActivity activity;
  final ProgressDialog renderDialog;
  final ProgressDialog cancelingDialog;
  final boolean mp3;
  final Handler handler;

  RenderCallback(SongActivity activity,
      ProgressDialog renderDialog,
      ProgressDialog cancelingDialog,
      boolean mp3,
      Handler handler) {
    this.activity = activity;
    this.renderDialog = renderDialog;
    this.cancelingDialog = cancelingDialog;
    this.mp3 = mp3;
    this.handler = handler;
  }

  @Override
  public boolean isCancelled() {
    // Reads the AtomicBoolean that the Cancel button, onPause and onDestroy set, so the render
    // thread sees a cancel without any locking.
    return activity.canceled.get();
  }

  @Override
  public void onRenderingFailed(final RenderingFailure error) {
    // A CANCELED failure gets its own message; any other failure shows its string form in the
    // toast.
    if (error.equals(RenderingFailure.CANCELED)) {
      Toast.makeText(activity, "Rendering canceled", Toast.LENGTH_LONG)
          .show();
    } else {
      Toast.makeText(activity, "Rendering failed: " + error,
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRenderingStage(final RenderingStage stage,
      final int progress) {
    switch (stage) {
      case PREPARING:
        // PREPARING keeps the dialog indeterminate; the later stages switch it to a bar with
        // maximum 100, so a progress of 40 fills 40 percent.
        renderDialog.setMessage("Preparing the disk...");
        break;
      case RENDERING_WAV:
        renderDialog.setMessage("Rendering the sequences...");
        renderDialog.setIndeterminate(false);
        renderDialog.setMax(100);
        renderDialog.setProgress(progress);
        break;
      case ENCODING_MP3:
        renderDialog.setMessage("Encoding to MP3...");
        renderDialog.setIndeterminate(false);
        renderDialog.setMax(100);
        renderDialog.setProgress(progress);
        break;
    }
  }

  @Override
  public void onRendered(final boolean success, final String outputPath) {
    // Both dialogs are closed even on failure, because a cancel may have left the canceling dialog
    // on screen.
    renderDialog.dismiss();
    cancelingDialog.dismiss();
    if (!success) {
      return;
    }

    Toast
        .makeText(
            activity,
            "Rendering completed OK. \nThe rendered file is in the root folder on your SD card.",
            Toast.LENGTH_LONG).show();

    // Try to open the rendered file in a player
    try {
      Uri uri = Uri.parse("file://" + outputPath);
      Intent intent =
          new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, mp3 ? "audio/mp3" : "audio/wav");
      activity.startActivity(intent);
    } catch (Exception e) {
      // ignored: no app can open the file
    }

    // Open a dialog to share the MP3
    if (mp3) {
      Runnable runnable = new ShareRunnable(this, outputPath);
      handler.postDelayed(runnable, 1000);
    }
  }
}
