/*
 * Launches ProjectActivity with the export info under the "exportInfo" key and request code 0,
 * then clears SequencerActivity's exportPending flag once the launch has been requested.
 */
package com.miderel.apps.mpa.activities;

import android.content.Intent;

import com.miderel.apps.mpa.project.ProjectExportInfo;

final class StartProjectRunnable implements Runnable {
  final SequencerActivity activity;
  final ProjectExportInfo info;

  StartProjectRunnable(SequencerActivity activity, ProjectExportInfo info) {
    this.activity = activity;
    this.info = info;
  }

  @Override
  public void run() {
    Intent intent = new Intent(activity, ProjectActivity.class);
    intent.putExtra("exportInfo", info);
    activity.startActivityForResult(intent, 0);
    activity.exportPending = false;
  }
}
