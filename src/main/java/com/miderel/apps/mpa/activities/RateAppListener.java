/*
 * Dialog button handler that opens the app's store page with an ACTION_VIEW intent, then shows a
 * long toast telling the user where the rating control is.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class RateAppListener implements DialogInterface.OnClickListener {
  final SequencerActivity activity;

  RateAppListener(SequencerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Uri uri =
        Uri.parse("https://market.android.com/details?id=com.miderel.apps.mpa");
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    intent.setData(uri);
    activity.startActivity(intent);
    Toast.makeText(activity, "Scroll down and hit RATE & REVIEW",
        Toast.LENGTH_LONG)
        .show();
  }
}
