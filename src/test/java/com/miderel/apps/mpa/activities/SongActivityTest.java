/*
 * Opens SongActivity on a SongEditorInfo built in setUp, where Beat and Bass hold one constant
 * 16-bit value each, and drives it by taps on the song view, the active-sequence dialog and the
 * editor's buttons. open sets the shared fields controller, activity and view, which tap, choose
 * and at then use. tearDown deletes the files a test leaves in the model's store directory.
 * Rendered files are checked sample by sample, since constant inputs make each mixed value known
 * in advance. One test starts from the main screen and feeds its real intent to the editor, and
 * one drives PinchDetector alone.
 */
package com.miderel.apps.mpa.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.model.streamer.TrackEvent;
import com.miderel.apps.mpa.ui.util.DisplayUtils;
import com.miderel.apps.mpa.ui.util.PinchDetector;
import com.miderel.apps.mpa.ui.util.SimplePinchListener;
import com.miderel.apps.mpa.ui.views.song.SequenceDefinition;
import com.miderel.apps.mpa.ui.views.song.SequenceInstance;
import com.miderel.apps.mpa.ui.views.song.SongEditor;
import com.miderel.apps.mpa.ui.views.song.SongEditorInfo;
import com.miderel.apps.mpa.ui.views.song.SongModel;
import com.miderel.apps.mpa.ui.views.song.SongView;
import com.miderel.apps.mpa.ui.views.song.SongViewContainer;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.mpg.Decoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The song editor as the app opens it: SongActivity with a SongEditorInfo under "info". At 240 bpm
 * a bar lasts one second. "Beat" (2 bars, samples of 10000) and "Bass" (1 bar, 6000) are headerless
 * 44.1 kHz stereo PCM files, as the engine's mixdown leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class SongActivityTest {

  /**
   * One second of 44.1 kHz stereo 16-bit PCM: 44100 frames × 2 channels × 2 bytes = 176400 bytes,
   * which is one bar at 240 bpm.
   */
  static final int BAR_BYTES = 176400;

  SongEditorInfo info;
  ActivityController<SongActivity> controller;
  SongActivity activity;
  SongView view;

  @Before
  public void setUp() throws IOException {
    // The store directory may not exist yet, and pcm writes into it.
    new File(Model.getStoreDirectory()).mkdirs();
    info = new SongEditorInfo("Demo", 240f);
    // Ids run from 0 to 2 in order. In the active-sequence dialog item 0 is "(None)", so item n
    // picks id n − 1; "Empty" has no file.
    info.addSequence(new SequenceDefinition(0, "Beat", 2, pcm("seq-0", 2 * BAR_BYTES, 10000)));
    info.addSequence(new SequenceDefinition(1, "Bass", 1, pcm("seq-1", BAR_BYTES, 6000)));
    info.addSequence(new SequenceDefinition(2, "Empty", 1, null));
  }

  /** Model's store directory is fixed at class load, so it outlives each test's SD card. */
  @After
  public void tearDown() {
    for (String name : new String[] {"Demo.song", "model__.song", "model__.bin", "seq-0", "seq-1"}) {
      new File(Model.getStoreDirectory(), name).delete();
    }
  }

  static String pcm(String name, int bytes, int value) throws IOException {
    File file = new File(Model.getStoreDirectory(), name);
    // Every 16-bit little-endian sample gets the same value. bytes must be even, or the last
    // putShort overflows; for example, BAR_BYTES gives 88200 samples.
    ByteBuffer buf = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
    while (buf.hasRemaining()) {
      buf.putShort((short) value);
    }
    Files.write(file.toPath(), buf.array());
    return file.getPath();
  }

  /** Opens the editor the way StartSongRunnable does; the info crosses a parcel like an extra. */
  void open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class);
    intent.putExtra("info", info);
    // Writing the intent to a parcel and reading it back gives SongActivity a SongEditorInfo
    // rebuilt from its parceled form, as an extra passed between activities would be.
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    intent = Intent.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    controller = Robolectric.buildActivity(SongActivity.class, intent).setup();
    activity = controller.get();
    view = ((SongViewContainer) activity.findViewById(R.id.song_view_container)).getSongView();
  }

  SongModel model() {
    return activity.editor.getModel();
  }

  void choose(int item) {
    activity.findViewById(R.id.active_sequence).performClick();
    // Taps the given list item of the dialog the button just opened.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  void tapPx(float x, float y) {
    long t = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
    // The events go to the song view itself, not through the activity; the up comes 50 ms after
    // the down, at the same point.
    view.dispatchTouchEvent(down);
    MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
    view.dispatchTouchEvent(up);
  }

  /** Taps the middle of the given track at the given measure. */
  void tap(float measure, int track) {
    // Rows begin 0.12 inch below the view's top, and the height less 0.52 inch is shared by four
    // tracks; x is the measure times the editor's zoom, in inches. For example, track 1 is hit 1.5
    // row heights below that top.
    float top = DisplayUtils.inchesToPixelsY(activity, 0.12f);
    float trackHeight = (view.getHeight() - DisplayUtils.inchesToPixelsY(activity, 0.52f)) / 4;
    tapPx(DisplayUtils.inchesToPixelsX(activity, measure * activity.editor.getZoom()),
        top + (track + 0.5f) * trackHeight);
  }

  SequenceInstance at(float measure, int track) {
    return model().findHitSequence(measure, track);
  }

  boolean enabled(int id) {
    return activity.findViewById(id).isEnabled();
  }

  /**
   * MODE, SONG on the main screen: the engine mixes every sequence down and its StartSongRunnable
   * opens the editor on the info; a sequence placed at bar 1 lands there in the WAV.
   */
  @Test
  public void modeSongOpensTheEditorOnTheMixedDownSequences() throws Exception {
    SequencerScreen.returningUser(1);
    final SequencerScreen main = SequencerScreen.start();
    // Edited under the engine model's write lock; 240 bpm makes one bar last a second, so the
    // WAV's bars line up with BAR_BYTES.
    ModelStore store = main.activity.engine.getEngineModel();
    store.lockWrite();
    try {
      Model model = store.getModel();
      model.setBpm(240);
      model.getActiveSequence().changeLength(-1);
      // Pad 1's slot at pulse 0 of the active track is the hit that must sound in the rendered
      // bar.
      model.getActiveSequence().addTrackEvent(0, new TrackEvent(0, TrackEvent.TYPE_NOTE,
          model.getProgramSet().getActiveProgram().getSlotForPad(1).getId(), 0, -1));
    } finally {
      store.unlockWrite();
    }
    main.tap(main.button(R.id.mode));
    // The editor opens only after the engine's mixdown, so the wait below polls for the started
    // activity.
    main.tap(main.panelButton(1700));
    main.await("the song editor", new SequencerScreen.Condition() {
      public boolean holds() {
        // Each poll also runs the main looper 100 ms ahead, so delayed posts become due.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return shadowOf(main.activity).peekNextStartedActivityForResult() != null;
      }
    });
    Intent request = shadowOf(main.activity).getNextStartedActivityForResult().intent;
    // The main screen is finished before the editor is built from its request.
    main.close();
    assertEquals(SongActivity.class.getName(), request.getComponent().getClassName());
    info = request.getParcelableExtra("info");
    SequenceDefinition recorded = (SequenceDefinition) info.getSequences().get(0);
    assertEquals(1, recorded.getLengthBars());

    controller = Robolectric.buildActivity(SongActivity.class, request).setup();
    activity = controller.get();
    view = ((SongViewContainer) activity.findViewById(R.id.song_view_container)).getSongView();
    // The recorded sequence is first in the info, so item 1 picks it; the tap places it at bar 1
    // of track 0, and the positive button renders a WAV.
    choose(1);
    tap(1.5f, 0);
    activity.findViewById(R.id.render).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    assertTrue(awaitToast().startsWith("Rendering completed OK"));

    byte[] wav = Files.readAllBytes(
        new File(Environment.getExternalStorageDirectory(), "DefaultMPAProject.wav").toPath());
    // The whole file is two bars long, header included. Bar 0 after the 44-byte header must be all
    // zeros, and the rest is compared with the start of the sequence's file, cut to the same
    // length.
    assertEquals(2 * BAR_BYTES, wav.length);
    assertArrayEquals("bar 0 is silent", new byte[BAR_BYTES], Arrays.copyOfRange(wav, 44, 44 + BAR_BYTES));
    byte[] bar1 = Arrays.copyOfRange(wav, 44 + BAR_BYTES, wav.length);
    byte[] sequence = Files.readAllBytes(new File(recorded.getFile()).toPath());
    assertArrayEquals(Arrays.copyOf(sequence, bar1.length), bar1);
    // Guards against both being silent, which would pass the comparison above.
    assertFalse("the pad hit sounds", Arrays.equals(new byte[bar1.length], bar1));
  }

  @Test
  public void choosingTheActiveSequenceNamesAndTintsTheButton() {
    open();
    Button button = (Button) activity.findViewById(R.id.active_sequence);
    assertEquals("(None)", button.getText().toString());

    activity.findViewById(R.id.active_sequence).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 is "(None)" and item 1 is Beat, so Bass is item 2, listed by id, name and length.
    assertEquals("#01 Bass (1 bars)", dialog.getListView().getAdapter().getItem(2));
    shadowOf(dialog).clickOnItem(2);

    assertEquals("Bass", button.getText().toString());
    assertEquals(1, activity.editor.getSelectedDefinition().getId());
    // Choosing a sequence tints the button through a colour filter, and going back to "(None)"
    // removes it.
    assertNotNull(button.getBackground().getColorFilter());

    choose(0);
    assertEquals("(None)", button.getText().toString());
    assertNull(button.getBackground().getColorFilter());
  }

  @Test
  public void tapsPlaceSelectAndDeselect() {
    open();
    tap(1.5f, 0);
    assertNull("nothing is placed without an active sequence", at(1.5f, 0));

    choose(1);
    tap(1.5f, 0);
    SequenceInstance placed = at(1.5f, 0);
    assertEquals("Beat", placed.getDefinition().getName());
    // A tap at 1.5 bars lands the two-bar Beat at bar 1, covering bars 1 to 3. A fresh placement
    // is not selected, so ERASE stays off.
    assertEquals("snapped to the bar", 1f, placed.getStartMeasure(), 0f);
    assertFalse(enabled(R.id.erase));

    // Bar 2.5 lies inside that Beat, so the tap selects it rather than placing another; a second
    // tap there deselects it.
    tap(2.5f, 0);
    assertTrue(placed.isSelected());
    assertEquals(1, model().getTotalSelected());
    assertTrue(enabled(R.id.erase) && enabled(R.id.duplicate) && enabled(R.id.deselect));
    // SELECT RANGE is off with one instance selected; the next test turns it on with two.
    assertFalse(enabled(R.id.select_range));

    tap(2.5f, 0);
    assertFalse(placed.isSelected());
    assertTrue(model().isSelectionEmpty());
    assertFalse(enabled(R.id.erase));
  }

  @Test
  public void rangeEraseDuplicateAndDeselect() {
    open();
    // Bass is one bar long. It is placed at bars 0, 2 and 4 on tracks 0, 1 and 2, then the outer
    // two are selected by tapping them again.
    choose(2);
    tap(0.5f, 0);
    tap(2.5f, 1);
    tap(4.5f, 2);
    tap(0.5f, 0);
    tap(4.5f, 2);
    assertTrue(enabled(R.id.select_range));

    activity.findViewById(R.id.select_range).performClick();
    // The range between the two selected instances also takes in the one at bar 2 on track 1,
    // giving 3.
    assertEquals(3, model().getTotalSelected());
    assertTrue(at(2, 1).isSelected());

    activity.findViewById(R.id.deselect).performClick();
    assertTrue(model().isSelectionEmpty());

    tap(2.5f, 1);
    activity.findViewById(R.id.duplicate).performClick();
    SequenceInstance copy = at(5.5f, 1);
    // The song ends at bar 5, after the one-bar Bass at bar 4, so the copy starts there and the
    // selection moves to the copy.
    assertEquals("copied after the end of the song", 5f, copy.getStartMeasure(), 0f);
    assertTrue(copy.isSelected());
    assertFalse(at(2, 1).isSelected());

    activity.findViewById(R.id.erase).performClick();
    assertNull(at(5.5f, 1));
    assertNotNull(at(2, 1));
    // ERASE removed only the selected copy, leaving the three placed first.
    assertEquals(3, model().getSequenceInstancesBetween(0, 10).size());
  }

  @Test
  public void overlayButtonsZoomAndClear() {
    open();
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888)));
    Rect visible = new Rect();
    activity.findViewById(R.id.song_view_container).getDrawingRect(visible);
    float step = DisplayUtils.inchesToPixelsX(activity, 0.38000003f);
    // Button centres sit in a row at the right, one step apart. The first is 3 steps in from the
    // right edge plus half a 0.33-inch button, and y is 0.05 inch down plus half a button.
    float x = visible.right - 3 * step + DisplayUtils.inchesToPixelsX(activity, 0.33f) / 2;
    float y = visible.top + DisplayUtils.inchesToPixelsX(activity, 0.05f)
        + DisplayUtils.inchesToPixelsX(activity, 0.33f) / 2;

    tapPx(x, y);
    // The first button sets the zoom to 0.5; the second, tapped twice, gives 0.28125, which is 0.5
    // × 0.75 × 0.75.
    assertEquals(0.5f, activity.editor.getZoom(), 1e-6);
    tapPx(x + step, y);
    tapPx(x + step, y);
    assertEquals(0.28125f, activity.editor.getZoom(), 1e-6);

    choose(1);
    tap(1.5f, 0);
    tap(1.5f, 0);
    // The first tap places Beat and the second tap on it selects it; the third button then empties
    // the selection.
    assertEquals(1, model().getTotalSelected());
    tapPx(x + 2 * step, y);
    assertTrue(model().isSelectionEmpty());
  }

  @Test
  public void theViewDrawsItsButtonsAgainOnceAttachedAgain() {
    open();
    SongViewContainer container = (SongViewContainer) view.getParent();
    // Removing the view and adding it back detaches and reattaches it before it draws again.
    container.removeView(view);
    container.addView(view);
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawBitmap(Bitmap icon, Rect src, RectF dst, Paint paint) {
        assertFalse("a recycled icon", icon.isRecycled()); // a device's canvas throws
      }
    });
  }

  @Test
  public void aSongOfTwoTracksSetAfterLayoutSplitsTheRowsInTwo() {
    open();
    SongEditor two = new SongEditor();
    two.setModel(new SongModel(2));
    two.setSelectedDefinition((SequenceDefinition) info.getSequences().get(1));
    view.setSongEditor(two);
    // Below the 0.12-inch top, the height less 0.52 inch is split between two tracks here, so 0.75
    // of it, (1 + 0.5) / 2, is the middle of track 1.
    float rows = view.getHeight() - DisplayUtils.inchesToPixelsY(activity, 0.52f);
    tapPx(DisplayUtils.inchesToPixelsX(activity, 1.5f * two.getZoom()),
        DisplayUtils.inchesToPixelsY(activity, 0.12f) + 0.75f * rows);
    assertNotNull(two.getModel().findHitSequence(1.5f, 1));
  }

  /** A pinch that waited on a finger at the screen's edge ends when a finger lifts. */
  @Test
  public void aOneFingerMoveAfterAnEdgeWaitIsNoPinch() {
    PinchDetector pinch =
        new PinchDetector(RuntimeEnvironment.getApplication(), new SimplePinchListener());
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = i * 100; // the first finger on the left edge
      at[i].y = 100;
    }
    int[] ids = {0, 1};
    // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so the second finger, at x 100,
    // joins the first at x 0.
    int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    pinch.onTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, ids, at, 0, 1, 1, 0, 0, 0, 0));
    // With no index bits the lifting pointer is index 0, the finger at the edge.
    pinch.onTouchEvent(
        MotionEvent.obtain(0, 1, MotionEvent.ACTION_POINTER_UP, 2, ids, at, 0, 1, 1, 0, 0, 0, 0));
    at[0].x = 100;
    // A move with one pointer after that lift is reported as handled.
    assertTrue(pinch.onTouchEvent(
        MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 1, ids, at, 0, 1, 1, 0, 0, 0, 0)));
  }

  @Test
  public void theSongIsSavedOnPauseAndLoadsAgain() {
    open();
    choose(2);
    tap(3.5f, 2);
    // Pausing alone saves the song, in a file named after the info's song name.
    controller.pause();
    assertTrue(new File(Model.getStoreDirectory(), "Demo.song").isFile());
    controller.stop().destroy();

    // A fresh activity on the same info loads the saved song.
    open();
    SequenceInstance loaded = at(3, 2);
    assertEquals("Bass", loaded.getDefinition().getName());
    // Compares identity, not equality: the loaded instance points at the info's own definition
    // object.
    assertTrue("loaded instances follow the info's definitions",
        loaded.getDefinition() == model().getSequenceDefinitions().get(1));
  }

  /** Places Beat at bar 0 on track 0 and Bass at bar 1 on track 1, then renders. */
  String render(boolean mp3) throws InterruptedException {
    open();
    choose(1);
    // Beat covers bars 0 and 1 on track 0 and Bass covers bar 1 on track 1, so only bar 1 mixes
    // both.
    tap(0.5f, 0);
    choose(2);
    tap(1.5f, 1);
    activity.findViewById(R.id.render).performClick();
    ShadowAlertDialog.getLatestAlertDialog()
        .getButton(mp3 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE)
        .performClick();
    return awaitToast();
  }

  static String awaitToast() throws InterruptedException {
    // Polls for up to 60 s of real time, idling the main looper every 20 ms so the render's posts
    // run; returns null if no toast came.
    long end = System.currentTimeMillis() + 60000;
    while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return ShadowToast.getTextOfLatestToast();
  }

  static short sampleAt(byte[] wav, int byteOffset) {
    // Reads a 16-bit little-endian sample at a byte offset, wrapping the whole array on each call.
    return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getShort(byteOffset);
  }

  @Test
  public void rendersTheSongToAWav() throws Exception {
    String toast = render(false);
    assertTrue(toast, toast.startsWith("Rendering completed OK"));
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertFalse(progress.isShowing());
    // A finished render leaves the progress dialog closed at 100.
    assertEquals(100, progress.getProgress());

    File wavFile = new File(Environment.getExternalStorageDirectory(), "Demo.wav");
    // The finished WAV is offered to a player by a VIEW intent on its file URI.
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("file://" + wavFile.getPath()), view.getData());
    assertEquals("audio/wav", view.getType());

    byte[] wav = Files.readAllBytes(wavFile.toPath());
    // The 44-byte PCM RIFF header holds sizes counted from byte 8 and from byte 44, format 1, 2
    // channels, 44100 Hz, 176400 bytes a second (44100 × 4), and 4-byte frames of 16 bits.
    ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4, "ASCII"));
    assertEquals(wav.length - 8, h.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8, "ASCII"));
    assertEquals(16, h.getInt(16));
    assertEquals(1, h.getShort(20));
    assertEquals(2, h.getShort(22));
    assertEquals(44100, h.getInt(24));
    assertEquals(176400, h.getInt(28));
    assertEquals(4, h.getShort(32));
    assertEquals(16, h.getShort(34));
    assertEquals("data", new String(wav, 36, 4, "ASCII"));
    assertEquals(wav.length - 44, h.getInt(40));
    assertEquals("two bars of song", 2 * BAR_BYTES, wav.length);

    // Bar 0 holds only Beat, so its first frame and its last, 4 bytes before bar 1, are 10000.
    assertEquals(10000, sampleAt(wav, 44));
    assertEquals(10000, sampleAt(wav, 44 + BAR_BYTES - 4));
    // Two positive values mix as a + b − a·b / 65536, which with integer division gives 16000 −
    // 915 = 15085.
    assertEquals("Beat and Bass mixed in bar 1", 10000 + 6000 - 10000 * 6000 / 65536,
        sampleAt(wav, 44 + BAR_BYTES));
    assertEquals(10000 + 6000 - 10000 * 6000 / 65536, sampleAt(wav, wav.length - 2));
  }

  @Test
  public void rendersAnMp3AndSharesIt() throws Exception {
    assertTrue(render(true).startsWith("Rendering completed OK"));
    File mp3 = new File(Environment.getExternalStorageDirectory(), "Demo.mp3");
    // The intermediate WAV is deleted once the MP3 is made.
    assertFalse("the WAV step is removed", new File(mp3.getParent(), "Demo.wav").exists());
    Intent play = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse("file://" + mp3.getPath()), play.getData());
    assertEquals("audio/mp3", play.getType());

    byte[] pcm = Decoder.decodeFile(mp3.getPath(), new AudioFormat(44100, true), 0, 2);
    // Mid-bar samples of the decoded MP3 lie within 1000 of the PCM values, since the encoding is
    // lossy: 10000 in bar 0 and 15085 in bar 1.
    assertEquals(10000, sampleAt(pcm, BAR_BYTES / 2), 1000);
    assertEquals(10000 + 6000 - 10000 * 6000 / 65536, sampleAt(pcm, BAR_BYTES * 3 / 2), 1000);

    // The share dialog is looked up only after the looper has run a second ahead.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Share Your Beat", shadowOf(share).getTitle().toString());
    share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps a SEND intent that streams the MP3's file URI.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.fromFile(mp3), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void cancelStopsTheRender() throws Exception {
    open();
    choose(1);
    tap(0.5f, 0);
    activity.findViewById(R.id.render).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    // Idling shows the progress dialog that the positive button started.
    shadowOf(Looper.getMainLooper()).idle();
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals("Rendering Song", shadowOf(progress).getTitle().toString());
    // The negative button cancels, and a second dialog shows until the render stops and the toast
    // appears.
    progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Dialog canceling = ShadowDialog.getLatestDialog();
    assertTrue(canceling.isShowing());

    assertEquals("Rendering canceled", awaitToast());
    assertFalse(canceling.isShowing());
    assertFalse(new File(Environment.getExternalStorageDirectory(), "Demo.wav").exists());
    // A canceled render leaves no WAV and starts no viewer.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
