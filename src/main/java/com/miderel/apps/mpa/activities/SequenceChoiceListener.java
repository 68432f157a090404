/*
 * Applies the sequence picked in chooseSequence's list to the editor and closes the list.
 */
package com.miderel.apps.mpa.activities;

import android.content.DialogInterface;

import com.miderel.apps.mpa.ui.views.song.SequenceDefinition;

final class SequenceChoiceListener implements DialogInterface.OnClickListener {
  final SongActivity activity;
  final SequenceDefinition[] definitions;

  SequenceChoiceListener(SongActivity activity,
      SequenceDefinition[] definitions) {
    this.activity = activity;
    this.definitions = definitions;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The clicked index maps straight into definitions; entry 0 is null, so choosing "(None)"
    // passes null, which the button then shows as "(None)".
    SequenceDefinition sd = definitions[which];
    activity.editor.setSelectedDefinition(sd);
    dialog.dismiss();
  }
}
