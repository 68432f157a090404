/*
 * Handles a click on the Facebook share control in ProjectActivity by asking, in an alert dialog,
 * whether the user wants to share.
 */
package com.miderel.apps.mpa.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import com.miderel.apps.mpa.R;

final class FacebookShareListener implements View.OnClickListener {
  final ProjectActivity activity;
  final SharedPreferences preferences;

  FacebookShareListener(ProjectActivity activity, SharedPreferences preferences) {
    this.activity = activity;
    this.preferences = preferences;
  }

  @Override
  public void onClick(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Spread MPA on Facebook");
    builder
        .setMessage("Would you like to share us on Facebook?");
    builder.setIcon(R.drawable.facebook_icon3);

    // Both button listeners receive this object, through which they can reach the activity and the
    // preferences stored here.
    builder.setPositiveButton("Yes!", new SharePromptListener(this));
    builder.setNegativeButton("No thanks", new ShareCancelListener(this));

    builder.show();
  }

}
