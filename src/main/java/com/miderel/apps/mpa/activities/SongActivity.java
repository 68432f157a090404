/*
 * Screen for arranging a song. It loads a SongModel from the SongEditorInfo in the intent, wraps
 * it in a SongEditor drawn by a SongView, and routes toolbar clicks to the view's selection
 * controller. Editor changes refresh the active-sequence button and which selection buttons are
 * enabled. Rendering is chosen in a WAV/MP3 dialog and runs on a RenderThread, with RenderCallback
 * driving the progress dialogs. The shared canceled flag lets the Cancel button, onPause and
 * onDestroy stop a render, and the song is saved on pause and destroy.
 */
package com.miderel.apps.mpa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.ui.views.song.RenderingCallback;
import com.miderel.apps.mpa.ui.views.song.SequenceDefinition;
import com.miderel.apps.mpa.ui.views.song.SongEditor;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;
import com.miderel.apps.mpa.ui.views.song.SongEditorListener;
import com.miderel.apps.mpa.ui.views.song.SongModel;
import com.miderel.apps.mpa.ui.views.song.SongView;
import com.miderel.apps.mpa.ui.views.song.SongViewContainer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SongActivity extends Activity implements View.OnClickListener,
    SongEditorListener {

  static final String TAG = SongActivity.class.getSimpleName();

  private SongEditorInfo editorInfo;

  private SongView songView;
  private Button activeSequenceButton;

  /**
   * Package-visible so RenderThread and SequenceChoiceListener can reach the model and the
   * selected definition.
   */
  SongEditor editor;
  private Facebook facebook;

  /**
   * Shared with the render thread through RenderCallback.isCancelled and reset to false at the
   * start of each render.
   */
  AtomicBoolean canceled = new AtomicBoolean(false);

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Hands the result to the Facebook SDK so an authorization started through it can complete.
    facebook.authorizeCallback(requestCode, resultCode, data);
  }
  
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.erase:
        eraseSelection();
        break;
      case R.id.duplicate:
        duplicateSelection();
        break;
      case R.id.deselect:
        deselectAll();
        break;
      case R.id.select_range:
        selectRange();
        break;
      case R.id.render:
        showRenderDialog();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    facebook = new Facebook(getString(R.string.facebook_app_id));

    // Load song
    editorInfo = getIntent().getExtras().getParcelable("info");
    SongModel songModel = loadModel();

    // Setup editor
    editor = new SongEditor();
    editor.setModel(songModel);
    editor.addListener(this);

    // The layout must be set before the findViewById calls below, and the editor must exist before
    // songView.setSongEditor.
    setContentView(R.layout.song_activity);

    // Setup views
    songView =
        ((SongViewContainer) findViewById(R.id.song_view_container))
            .getSongView();
    songView.setSongEditor(editor);

    activeSequenceButton = (Button) findViewById(R.id.active_sequence);
    activeSequenceButton.setOnClickListener(new ActiveSequenceClickListener(this));

    findViewById(R.id.erase).setOnClickListener(this);
    findViewById(R.id.duplicate).setOnClickListener(this);
    findViewById(R.id.deselect).setOnClickListener(this);
    findViewById(R.id.select_range).setOnClickListener(this);
    findViewById(R.id.render).setOnClickListener(this);

    // Called last because it reads the song view's colors and the active-sequence button found
    // above.
    updateSequenceButton();
  }

  @Override
  protected void onDestroy() {
    saveSong();
    // Raising canceled makes isCancelled() return true for a render still running when the
    // activity goes away.
    canceled.set(true);
    super.onDestroy();
  }

  @Override
  public void onEditorChanged(SongEditor songEditor) {
    updateSequenceButton();
  }

  @Override
  public void onPlacementRefused(SongEditor songEditor) {
    // nop
  }

  @Override
  public void onZoomChanged(SongEditor songEditor, float zoom) {
    // nop
  }

  @Override
  protected void onPause() {
    saveSong();
    // Pausing does the same, so a render is asked to stop whenever the screen is left, not only on
    // destroy.
    canceled.set(true);
    super.onPause();
  }

  private SongModel loadModel() {
    return SongModel.loadOrCreate(editorInfo);
  }

  private void saveSong() {
    // Any Throwable from save is logged and swallowed, so onPause and onDestroy still reach their
    // super calls.
    try {
      editor.getModel().save();
    } catch (Throwable t) {
      Log.e(TAG, "Failed to save the song", t);
    }
  }

  private void duplicateSelection() {
    songView.getSelectionController().duplicateSelection();
  }

  private void eraseSelection() {
    songView.getSelectionController().eraseSelection();
  }

  private void deselectAll() {
    songView.getSelectionController().deselectAll();
  }

  private void selectRange() {
    songView.getSelectionController().selectRange();
  }

  void showShareDialog(final String outputPath) {
    // A null path is logged and ignored instead of offering to share a missing file.
    if (outputPath == null) {
      Log.w(TAG, "outputPath is null, ignoring share request");
      return;
    }

    new AlertDialog.Builder(SongActivity.this)
        .setTitle("Share Your Beat")
        .setMessage("Would you like to share your MP3?")
        .setPositiveButton("Yes!", new SongShareListener(this, outputPath))
        .setNegativeButton("No thanks", new SongCancelListener(this))
        .show();
  }

  void renderSong(boolean mp3) {
    // Reset first, since an earlier cancel, pause or destroy may have left the flag set.
    canceled.set(false);

    // Built now but shown only by CancelRenderListener, after that listener has dismissed the
    // render dialog.
    final ProgressDialog cancelingDialog = new ProgressDialog(this);
    cancelingDialog.setMessage("Canceling, please wait...");
    cancelingDialog.setCancelable(false);

    final ProgressDialog renderDialog = new ProgressDialog(this);
    renderDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    renderDialog.setTitle("Rendering Song");
    renderDialog.setMessage("Please wait...");
    renderDialog.setIndeterminate(true);
    // Back presses cannot close this dialog, so its Cancel button is the way to stop the render
    // from it.
    renderDialog.setCancelable(false);
    renderDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
        new CancelRenderListener(this, cancelingDialog));

    renderDialog.show();

    // Created here on the UI thread, so work posted through it, such as the delayed share prompt,
    // runs on the UI thread.
    Handler handler = new Handler();

    RenderingCallback callback =
        new RenderCallback(this, renderDialog, cancelingDialog, mp3, handler);

    Thread thread = new RenderThread(this, "Rendering", callback, handler, mp3);
    thread.start();
  }

  private void showRenderDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Render Song");
    // Back presses cannot dismiss this dialog; the positive button picks WAV and the negative one
    // MP3.
    builder.setCancelable(false);
    builder
        .setMessage(
            "Render the song as WAV (renders fast, takes a lot of space) or MP3 (renders slow, takes minimum space)?\n"
                + "MP3s can also be shared for your friends to check out!");
    builder.setPositiveButton("WAV", new RenderWavListener(this));
    builder.setNegativeButton("MP3", new RenderMp3Listener(this));
    builder.show();
  }

  final void chooseSequence() {
    // n + 1 entries leave index 0 for "(None)" with a null definition; with 3 definitions,
    // names[2] reads "#01 name (bars)" and maps to definition 1.
    int n = editor.getModel().getSequenceDefinitions().size();
    SequenceDefinition[] items = new SequenceDefinition[n + 1];
    String[] names = new String[n + 1];
    names[0] = "(None)";

    for (int i = 1; i <= n; i++) {
      items[i] = (SequenceDefinition) editor.getModel().getSequenceDefinitions().get(i - 1);
      names[i] =
          String.format("#%02d %s (%d bars)", i - 1, items[i].getName(),
              items[i].getLengthBars());
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setItems(names, new SequenceChoiceListener(this, items));
    builder.setTitle("Choose active sequence");
    builder.show();
  }

  private void updateSequenceButton() {
    SequenceDefinition sd = editor.getSelectedDefinition();
    activeSequenceButton.setText(sd == null ? "(None)" : sd.getName());

    // The old filter is cleared first, so a previously tinted button returns to normal when no
    // sequence is selected.
    activeSequenceButton.getBackground().setColorFilter(null);

    if (sd != null) {
      // The tint multiplies the track color for the definition's id over the button background.
      int color = songView.getColors().getTrackColor(sd.getId());
      activeSequenceButton.getBackground().setColorFilter(color,
          PorterDuff.Mode.MULTIPLY);
    }

    // Duplicate, erase and deselect need a non-empty selection; select range needs at least two
    // selected items, so a single selected item leaves it disabled.
    for (int resid : new int[] { R.id.duplicate, R.id.erase, R.id.deselect }) {
      findViewById(resid).setEnabled(! editor.getModel().isSelectionEmpty());
    }
    findViewById(R.id.select_range).setEnabled(
        editor.getModel().getTotalSelected() >= 2);
  }

}
