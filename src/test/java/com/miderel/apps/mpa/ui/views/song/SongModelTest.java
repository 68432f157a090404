/*
 * Tests SongModel rules: placing sequence instances on tracks with snapping and overlap refusal,
 * duplication with an empty selection, range selection, and rendering a mix to a WAV file. Every
 * test uses a song built with 4, where track 3 takes a placement and track 4 does not. The render
 * test writes constant-valued PCM files, places them on separate tracks, runs the posted work on
 * the main looper, and reads the samples from the WAV that comes out.
 */
package com.miderel.apps.mpa.ui.views.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the song editor rests on: placing on tracks, range selection, the mix. */
@RunWith(RobolectricTestRunner.class)
public class SongModelTest {

  /**
   * The third SequenceDefinition argument is the length in measures: "Four" placed at 3.5 ends at
   * 7.5, and "One" placed at 7.5 ends at 8.5.
   */
  final SongModel song = new SongModel(4);
  final SequenceDefinition four = new SequenceDefinition(0, "Four", 4, null);
  final SequenceDefinition one = new SequenceDefinition(1, "One", 1, null);
  /**
   * This counts onPlacementRefused calls, so the test can tell a refusal that notifies listeners
   * from a null that does not.
   */
  int refused;

  SequenceInstance place(SequenceDefinition def, float measure, int track) {
    // A snap of 1 places sequences on whole measures in the tests that use this helper.
    return song.createSequenceInstance(def, measure, track, 1f);
  }

  @Test
  public void placingSnapsAndRefusesOverlapsOnATrack() {
    song.addListener(new SongModelListener() {
      public void onPlacementRefused() {
        refused++;
      }

      public void onModelChanged(SongModel songModel) {
      }
    });
    SequenceInstance a = song.createSequenceInstance(four, 3.7f, 0, 0.25f);
    // 3.7 ends up at 3.5 and not at the nearer 3.75, so with a snap of 0.25 the start is rounded
    // down.
    assertEquals(3.5f, a.getStartMeasure(), 0f);

    assertNull("ends inside", place(one, 7f, 0));
    assertNull("covers the start", place(four, 1f, 0));
    // Both overlaps with a, which spans 3.5 to 7.5 on track 0, are refused, and each refusal
    // notifies once.
    assertEquals(2, refused);

    // A snap of -1 leaves 7.5 as it is. Starting exactly where a ends counts as no overlap.
    assertNotNull("touching the end", song.createSequenceInstance(one, 7.5f, 0, -1f));
    assertNotNull("another track", place(four, 1f, 1));
    assertNull("no such track", place(one, 0f, 4));
    // The placement on the missing track gave null without a refusal notice, so the count is still
    // 2.
    assertEquals(2, refused);
    assertEquals(8.5f, song.getEndPosition(), 0f);
    // One measure from 6.5 ends at 7.5, which lies inside a, so it is refused.
    assertNull("inside, ending with it", song.createSequenceInstance(one, 6.5f, 0, -1f));
  }

  @Test
  public void duplicatingWithNothingSelectedCopiesNothing() {
    place(one, 0, 0);
    song.duplicateSelection();
    // The end position is still 1 measure, so no copy was added.
    assertEquals(1f, song.getEndPosition(), 0f);
  }

  @Test
  public void rangeSelectionTakesWhatLiesInsideTheSelectedBox() {
    // The layout in measures and tracks: a is 0-1 on track 0, inside is 2-3 on track 1, crossing
    // is 3-7 on track 1, belowTracks is 1-2 on track 3, and e is 1-5 on track 2.
    SequenceInstance a = place(one, 0, 0);
    SequenceInstance inside = place(one, 2, 1);
    SequenceInstance crossing = place(four, 3, 1);
    SequenceInstance belowTracks = place(one, 1, 3);
    SequenceInstance e = place(four, 1, 2);

    song.addToSelection(a);
    song.selectRange();
    assertEquals("one selected item spans no range", 1, song.getTotalSelected());

    song.addToSelection(e);
    // a and e span measures 0 to 5 on tracks 0 to 2. inside lies within that box, while crossing
    // runs on to measure 7 and belowTracks sits on track 3.
    song.selectRange();
    assertTrue(a.isSelected() && inside.isSelected() && e.isSelected());
    assertFalse(crossing.isSelected());
    assertFalse(belowTracks.isSelected());
    assertEquals(3, song.getTotalSelected());
  }

  static String pcm(String name, int value) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    // The file holds 176400 bytes, which is 88200 little-endian shorts that all have the same
    // value.
    ByteBuffer buf = ByteBuffer.allocate(176400).order(ByteOrder.LITTLE_ENDIAN);
    while (buf.hasRemaining()) {
      buf.putShort((short) value);
    }
    Files.write(file.toPath(), buf.array());
    return file.getPath();
  }

  /** Overlapping sequences are mixed one after the other, each step clipped to 16 bits. */
  @Test
  public void overlappingSequencesAreMixedAndClipped() throws Exception {
    SongEditorInfo info = new SongEditorInfo("Mix", 240f);
    info.addSequence(new SequenceDefinition(0, "Loud", 1, pcm("loud", 30000)));
    info.addSequence(new SequenceDefinition(1, "Low", 1, pcm("low", -10000)));
    info.addSequence(new SequenceDefinition(2, "Unmixed", 1, null));
    song.reconcileSongEditorInfo(info);
    // The definitions used for placing are taken back from the song after reconcileSongEditorInfo,
    // not the objects built above.
    SequenceDefinition loud = (SequenceDefinition) song.getSequenceDefinitions().get(0);
    SequenceDefinition low = (SequenceDefinition) song.getSequenceDefinitions().get(1);
    place(loud, 0, 0);
    place(loud, 0, 1);
    place(low, 0, 2);
    // "Unmixed" has no PCM path, and the expected sample value only works out if it adds nothing
    // to the mix.
    place((SequenceDefinition) song.getSequenceDefinitions().get(2), 0, 3);

    final String[] result = new String[1];
    song.render(new RenderingCallback() {
      public boolean isCancelled() {
        return false;
      }

      public void onRenderingFailed(SongModel.RenderingFailure failure) {
      }

      public void onRenderingStage(SongModel.RenderingStage stage, int progress) {
      }

      public void onRendered(boolean success, String path) {
        result[0] = path;
      }
    }, new Handler(Looper.getMainLooper()), false);
    // Running the main looper's queue makes onRendered fire, which sets result[0] before the file
    // is read.
    shadowOf(Looper.getMainLooper()).idle();

    byte[] wav = Files.readAllBytes(new File(result[0]).toPath());
    ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // 30000 + 30000 clips to 32767; 32767 - 10000 - 32767 * -10000 / 65536 = 27766
    assertEquals(27766, data.getShort(44));
    // Byte 44 is the first sample after the WAV header, and the last two bytes are the final
    // sample, so the mixed value holds from start to end.
    assertEquals(27766, data.getShort(wav.length - 2));
  }
}
