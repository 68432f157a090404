/*
 * Sends the file at the stored path through an ACTION_SEND chooser titled "Share to", typed as
 * audio, with the file Uri as EXTRA_STREAM.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class SongShareListener implements DialogInterface.OnClickListener {
    final SongActivity activity;
    final String path;

    SongShareListener(SongActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The path is not checked for existence here, so a missing file still yields a Uri.
        File file = new File(path);
        Intent myIntent = new Intent(Intent.ACTION_SEND).setType("audio/*");
        myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(myIntent, "Share to"));
    }
}
