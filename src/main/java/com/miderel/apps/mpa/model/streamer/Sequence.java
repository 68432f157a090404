/*
 * Keeps one bar length and a fixed list of tracks of note events, and renders them into a cached
 * PCM file in a work directory. mixDown builds a checksum from the sequence's state, the slots,
 * the tempo and the metronome flag, and names the file from the id and that checksum. If a file
 * with that name already exists, nothing is mixed; otherwise it creates a MixTrack, mixes any
 * intro and metronome clicks, then each track, and posts progress through a Handler.
 * createStreamer and getExportedFileName rebuild the same name to find that file, and the active
 * track is the shared target of the volume, solo and clear calls.
 */
package com.miderel.apps.mpa.model.streamer;

import android.os.Handler;

import com.miderel.apps.mpa.engine.AudioTrackPool;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumSource;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumStream;
import com.miderel.apps.mpa.engine.model.checksum.Checksums;
import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.apps.mpa.model.Sample;
import com.miderel.libs.math.MathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Sequence implements ChecksumSource, Serializable {

  private static final long serialVersionUID = 1L;

  private static final String logTag = Sequence.class.getSimpleName();

  public static final int MAX_SEQUENCE_BARS = 8;

  /**
   * Written first by updateHash and used in every file name, so it ties cached files to this
   * sequence.
   */
  final long id;

  private int lengthBars;
  /**
   * Holds Track objects; the constructor fills it with Model.TRACKS_PER_SEQUENCE tracks and
   * pasteFrom replaces them with clones.
   */
  private final List tracks = new ArrayList();

  private String name = "untitled";

  /**
   * Only ever set to an element of tracks, so getActiveTrackIndex finds it by position.
   */
  private Track activeTrack;

  /**
   * Set by mixDown and part of the checksum; while true, getExportedFileName returns null.
   */
  private boolean hasIntro = false;

  /**
   * When true, mixDown mixes only the active track; pasteFrom always resets it.
   */
  private boolean solo = false;

  /**
   * Create a new Sequence with <tt>lengthBars</tt> length in Bars.
   * @param id ID of the sequence
   * @param lengthBars length in bars
   */
  public Sequence(long id, int lengthBars) {
    this(id, lengthBars, true);
  }

  /**
   * With check false the range test is skipped; the copy constructor uses this, and pasteFrom then
   * replaces the fresh tracks.
   */
  private Sequence(long id, int lengthBars, boolean check) {
    this.id = id;
    if (check && (lengthBars < 1 || lengthBars > MAX_SEQUENCE_BARS)) {
      throw new IllegalArgumentException(
          "lengthBars (" + lengthBars + ") is not between 1 and " + MAX_SEQUENCE_BARS);
    }
    this.lengthBars = lengthBars;
    int lengthPulses = TempoUtil.barsToPulses(lengthBars);
    for (int i = 0; i < Model.TRACKS_PER_SEQUENCE; i++) {
      tracks.add(new Track(lengthPulses));
    }
    activeTrack = (Track)tracks.get(0);
  }

  public Sequence(Sequence other) {
    this(other.id, other.lengthBars, false);
    pasteFrom(other);
  }

  private long hashSlots(List slots) {
    return Checksums.computeCombinedChecksum(slots);
  }

  /**
   * Any change to the sequence (via updateHash), the slots, bpm or the metronome flag feeds a
   * different input into the checksum, and so normally a different file name. IOException from the
   * stream is rethrown unchecked.
   */
  private long computeHash(List slots, float bpm, boolean metronomeOver) {
    try {
      ChecksumStream hash = new ChecksumStream(128);

      long seqhash = Checksums.computeChecksum(this);
      hash.writeLong(seqhash);

      long slothash = hashSlots(slots);
      hash.writeLong(slothash);

      hash.writeFloat(bpm);

      hash.writeBoolean(metronomeOver);

      return hash.getChecksum();
    }
    catch (IOException ioex) {
      throw new RuntimeException(ioex);
    }
  }

  /**
   * For example, id 3 and hash 255 give "seq-3-ff".
   */
  private static String buildFileName(long seqid, long hash) {
    return "seq-" + seqid + "-" + Long.toHexString(hash);
  }

  /**
   * The listener runs on the handler's thread, so a handler is needed whenever a listener is
   * given.
   */
  final void notifyProgress(
      MixDownProgressListener progressListener, Handler handler, int current, int total) {
    if (progressListener != null) {
      handler.post(new ProgressRunnable(this, progressListener, current, total));
    }
  }

  public void addTrackEvent(int trackIndex, TrackEvent event) {
    Track track = (Track)tracks.get(trackIndex);
    track.addEvent(event);
  }

  public int calculateTotalPayloadMs(Collection slots) {
    int totalPayloadMs = 0;
    Iterator iter = tracks.iterator();

    while (iter.hasNext()) {
      Track track = (Track)iter.next();

      totalPayloadMs+= track.calculateTotalPayloadMs(slots);
    }

    return totalPayloadMs;
  }

  /**
   * The result is clamped to 1..MAX_SEQUENCE_BARS; for example, 7 bars plus 3 gives 10, which is
   * stored as 8. Every track then gets the new length in pulses.
   */
  public void changeLength(int diff) {
    lengthBars+= diff;
    lengthBars = MathUtils.clamp(lengthBars, 1, Sequence.MAX_SEQUENCE_BARS);
    Iterator iter = tracks.iterator();

    while (iter.hasNext()) {
      Track track = (Track)iter.next();

      track.setTotalLengthPulses(TempoUtil.barsToPulses(lengthBars));
    }
  }

  public void clearActiveTrack() {
    activeTrack.clear();
  }

  public void clearAllTracks() {
    Iterator iter = tracks.iterator();

    while (iter.hasNext()) {
      Track track = (Track)iter.next();

      track.clear();
    }
  }

  /**
   * Uses the same hash inputs and name as mixDown with the same withMetronome, so the streamer
   * points at the file mixDown wrote for these settings.
   */
  public AudioStreamer createStreamer(
      String workDir, AudioTrackPool trackPool, List slots, float bpm,
      AudioStreamerListener streamListener, boolean withMetronome) {
    try {
      long hash = computeHash(slots, bpm, withMetronome);
      String fileName = buildFileName(id, hash);
      String path = String.format("%s/%s", workDir, fileName);
      return new AudioStreamer("Sequence-" + id, path, trackPool, bpm, streamListener);
    }
    catch (FileNotFoundException fnfex) {
      throw new RuntimeException(fnfex);
    }
    catch (AudioSystemException asex) {
      throw new RuntimeException(asex);
    }
  }

  public int getActiveTrackIndex() {
    return tracks.indexOf(activeTrack);
  }

  public MutableNamed getActiveTrackInfo() {
    return activeTrack;
  }

  public float getActiveTrackVolume() {
    return activeTrack.getVolume();
  }

  /**
   * Hashes with the metronome flag false, so only a mix made without a metronome can match.
   */
  public String getExportedFileName(String workDir, List slots, float bpm) {
    if (hasIntro) {
      return null;
    }

    long hash = computeHash(slots, bpm, false);

    String fileInfo = buildFileName(id, hash);

    File [] files = new File(workDir).listFiles(new SequenceFileFilter(this));

    for (File file : files) {
      if (file.getName().equals(fileInfo)) {
        return file.getAbsolutePath();
      }
    }

    // Not found.
    return null;
  }

  public long getId() {
    return id;
  }

  /**
   * Returns the first file the filter lists, or null when it lists none.
   */
  public String getLastExportedFileName(String workDir) {
    File [] files = new File(workDir).listFiles(new SequenceFileFilter(this));
    return (files.length == 0) ? null : files[0].getAbsolutePath();
  }

  public int getLengthBars() {
    return lengthBars;
  }

  public final String getName() {
    return name;
  }

  public Track getTrack(int i) {
    return (Track)tracks.get(i);
  }

  public boolean hasIntro() {
    return hasIntro;
  }

  public boolean isEmpty() {
    Iterator iter = tracks.iterator();

    while (iter.hasNext()) {
      Track next = (Track)iter.next();

      if (!next.isEmpty()) {
        return false;
      }
    }

    return true;
  }

  public final boolean isSolo() {
    return solo;
  }

  public void mixDown(String workDir, float bpm, boolean withMetronome, boolean withIntro,
      Sample metronomeSample, List slots, MixDownProgressListener progressListener, Handler handler) {
    // Size of reusable buffer used to mix down
    final int iobufSize = 200 * 1024;
    // One 200 KiB buffer is reused for all file I/O in the metronome and track mixes.
    final byte [] iobuf = new byte[iobufSize];

    // Must be set before computeHash, because updateHash writes hasIntro, so the name reflects
    // whether an intro is present.
    hasIntro = withIntro;

    long hash = computeHash(slots, bpm, withMetronome);

    String fileInfo = buildFileName(id, hash);
    File [] files = new File(workDir).listFiles(new SequenceFileFilter(this));

    // Returns on the first exact name match. Files listed before that match are deleted, and if
    // nothing matches, every listed file is deleted before a new one is written.
    for (File file : files) {
      if (file.getName().equals(fileInfo)) {
        return;
      }

      file.delete();
    }

    try {
      String fileName = workDir + "/" + fileInfo;

      // The intro adds one bar; for example, 4 bars with an intro are mixed as 5 bars, and the
      // pulses are converted to milliseconds rounded up.
      final int lengthPulses = TempoUtil.barsToPulses(lengthBars + (withIntro ? 1 : 0));
      final int lengthMillis = TempoUtil.pulsesToMillisCeil(lengthPulses, bpm);
      MixTrack mixTrack = new MixTrack(fileName, lengthMillis);
      // These counters are shared with MixProgressListener. The total grows as metronome payload
      // is added, so the reported progress stays consistent.
      AtomicInteger totalPayloadMs = new AtomicInteger(calculateTotalPayloadMs(slots));
      AtomicInteger mixedPayloadMs = new AtomicInteger(0);

      // Add metronome sounds
      if (withMetronome || withIntro) {
        if (withIntro) {
          int introPayloadMs = MixDownUtil.getPayloadMs(metronomeSample, 1);
          totalPayloadMs.addAndGet(introPayloadMs);
          // The intro is one bar of metronome at pulse 0; the metronome and all tracks are then
          // shifted by one bar.
          MixDownUtil.mixSequence(mixTrack, metronomeSample, 1, bpm, 0, iobuf);
          mixedPayloadMs.addAndGet(introPayloadMs);
          notifyProgress(progressListener, handler, mixedPayloadMs.get(), totalPayloadMs.get());
        }

        if (withMetronome) {
          int metronomePayloadMs = MixDownUtil.getPayloadMs(metronomeSample, lengthBars);
          totalPayloadMs.addAndGet(metronomePayloadMs);
          MixDownUtil.mixSequence(
              mixTrack, metronomeSample, lengthBars,
              bpm, withIntro ? TempoUtil.barsToPulses(1) : 0, iobuf);
          mixedPayloadMs.addAndGet(metronomePayloadMs);
          notifyProgress(progressListener, handler, mixedPayloadMs.get(), totalPayloadMs.get());
        }
      }

      Iterator iter = tracks.iterator();

      while (iter.hasNext()) {
        Track track = (Track)iter.next();

        // In solo mode, every track except the active one is left out of the mix.
        if (solo && track != activeTrack) {
          // Ignore
        }
        else {
          track.mixDownTo(
              mixTrack, bpm, slots, withIntro ? TempoUtil.barsToPulses(1) : 0,
              new MixProgressListener(
              this, mixedPayloadMs, progressListener, handler, totalPayloadMs), iobuf);
        }
      }
    }
    catch (IOException ioex) {
      throw new RuntimeException(ioex);
    }
  }

  /**
   * Deep-copies the tracks through Track.clone and points activeTrack at the clone in the same
   * position. The id is kept and solo is cleared.
   */
  public void pasteFrom(Sequence otherSequence) {
    this.lengthBars = otherSequence.lengthBars;
    this.tracks.clear();
    Iterator iter = otherSequence.tracks.iterator();

    while (iter.hasNext()) {
      Track next = (Track)iter.next();

      Track clone = next.clone();
      this.tracks.add(clone);

      if (next == otherSequence.activeTrack) {
        this.activeTrack = clone;
      }
    }

    this.name = otherSequence.name;
    this.hasIntro = otherSequence.hasIntro;
    this.solo = false;
  }

  public void setActiveTrack(int i) {
    if (i < 0 || i >= tracks.size()) {
      throw new IllegalArgumentException();
    }
    activeTrack = (Track)tracks.get(i);
  }

  public final void setActiveTrackVolume(float volume) {
    // Clamps to 0..1; for example, 1.5 is stored as 1.
    if (volume < 0) {
      volume = 0;
    }
    else if (volume > 1) {
      volume = 1;
    }
    activeTrack.setVolume(volume);
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setSolo(boolean solo) {
    this.solo = solo;
    // A muted track adds nothing in mixDownTo, so soloing a muted active track unmutes it.
    if (solo && activeTrack.isMuted()) {
      activeTrack.setMuted(false);
    }
  }

  @Override
  public void updateHash(ChecksumStream stream) throws IOException {
    stream.writeLong(id);
    stream.writeInt(lengthBars);
    Iterator iter = tracks.iterator();

    while (iter.hasNext()) {
      Track track = (Track)iter.next();

      track.updateHash(stream);
    }
    stream.writeUTF(name);
    stream.writeBoolean(hasIntro);
    stream.writeBoolean(solo);
  }
}
