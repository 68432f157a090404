/*
 * Holds one track's timed note events together with its name, volume, mute flag and length in
 * pulses, and renders them into a MixTrack. mixDownTo sorts the events and walks the slots. For
 * each note of a slot, it loads that slot's PCM once and shortens the sound so it ends where the
 * next note of the same slot or cut group starts. mixEvent then applies the note's pitch ratio
 * against C4 and passes the data to MixTrack.mixDown. quantize snaps pulses and then drops
 * duplicates, and updateHash sorts before writing.
 */
package com.miderel.apps.mpa.model.streamer;

import android.util.Log;

import com.miderel.apps.mpa.engine.model.checksum.ChecksumSource;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumStream;
import com.miderel.apps.mpa.model.tuning.Tuning;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.ui.views.KeyboardModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Track implements
    ChecksumSource, MutableNamed, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private static final String logTag = Track.class.getSimpleName();

  private List events = new ArrayList();
  private int totalLengthPulses;

  private String name = "untitled";
  private float volume = 1;
  private boolean muted = false;

  public Track(int lengthPulses) {
    this.totalLengthPulses = lengthPulses;
  }

  /**
   * Returns the first note event, in list order, whose pulse is strictly later and which belongs
   * either to the same slot or to a slot in the given cut group (-1 means no cut group). Events at
   * the same pulse are ignored. Callers sort first, so list order is TrackEvent's natural order.
   */
  private TrackEvent findEvent(int pulse, long slotId, int cutGroup, List slots) {
    Iterator iter = events.iterator();

    while (iter.hasNext()) {
      TrackEvent event = (TrackEvent)iter.next();

      if (event.getPulse() <= pulse) {
        continue;
      }

      if (event.getType() != TrackEvent.TYPE_NOTE) {
        continue;
      }

      if (event.getSlotId() == slotId) {
        return event;
      }

      if (cutGroup == -1) {
        continue;
      }

      // Look for an event of another slot in the same cut group
      Iterator slotIter = slots.iterator();

      while (slotIter.hasNext()) {
        Slot slot = (Slot)slotIter.next();

        if (slot.getId() == event.getSlotId() &&
            slot.getCutGroup() == cutGroup) {
          return event;
        }
      }
    }

    return null;
  }

  /**
   * The first pass collects every event that matches another one on pulse, slot and type, which
   * puts all members of a group in the list. The second pass re-counts before each removal, so
   * with three copies the first two collected are removed and the one whose count has dropped to 1
   * stays.
   */
  private void removeDuplicateEvents() {
    List duplicatesToRemove = new ArrayList();

    for (int i=0; i < events.size(); i++) {
      TrackEvent event1 = (TrackEvent)events.get(i);

      for (int j=0; j < events.size(); j++) {
        TrackEvent event2 = (TrackEvent)events.get(j);

        if (event1 == event2) {
          continue;
        }

        if (duplicatesToRemove.contains(event2)) {
          continue;
        }

        if (isSameEvent(event1, event2)) {
          duplicatesToRemove.add(event2);
        }
      }
    }

    Iterator iter = duplicatesToRemove.iterator();

    while (iter.hasNext()) {
      TrackEvent event = (TrackEvent)iter.next();
      int cnt = 0;
      Iterator iter2 = events.iterator();

      while (iter2.hasNext()) {
        TrackEvent event2 = (TrackEvent)iter2.next();

        if (isSameEvent(event2, event)) {
          cnt++;
        }
      }

      if (cnt > 1) {
        events.remove(event);
      }
    }
  }

  private void mixEvent(TrackEvent event, MixTrack stream, float bpm, byte [] pcm,
      int mixLength, int pulseOffset, float slotVolume, float stretchFactor, byte [] buffer) {
    // Milliseconds are rounded from the event pulse plus the intro offset.
    int startMs = TempoUtil.pulsesToMillisRounded(event.getPulse() + pulseOffset, bpm);
    // Clamp negative start offsets.
    if (startMs < 0) {
      startMs = 0;
    }
    try {
      double stretch = stretchFactor;
      int note = event.getNote();

      // A note of -1 keeps the slot's own stretch. Otherwise, both stretch and length are scaled
      // by the frequency ratio from C4 to the note; for example, ratio 1.5 turns a 1000 ms length
      // into 1500 ms (the int compound assignment truncates).
      if (note != -1) {
        int baseOctave = 4;
        int baseNote = KeyboardModel.NOTE_C;

        int baseIndex = KeyboardModel.noteToIndex(baseOctave, baseNote);

        double extraStretch = Tuning.frequencyRatio(baseIndex, note);

        // Combine the slot's stretch rate with the note's pitch ratio.
        stretch*= extraStretch;

        // To fit additional stretch rate, the mix length needs to be adjusted, too.
        mixLength*= extraStretch;
      }

      // The volume is the track volume times the slot volume.
      stream.mixDown(pcm, 0, 0, mixLength, startMs, volume * (double) slotVolume, stretch, buffer);
    }
    catch (IOException ioex) {
      throw new RuntimeException(ioex);
    }
  }

  private static boolean isSameEvent(TrackEvent event1, TrackEvent event2) {
    return event1.getPulse() == event2.getPulse() &&
        event1.getSlotId() == event2.getSlotId() &&
        event1.getType() == event2.getType();
  }

  /**
   * Rounds to the nearest multiple of quantizeSnap. On odd multiples, swing pushes the pulse later
   * by a quarter snap times swingFactor. For example, with pulse 30, snap 24 and swing 1:
   * round(1.25) = 1, which is odd, so the result is 24 + 6 = 30. With pulse 50 and no swing, the
   * result is 48.
   */
  public static int quantizePulse(int pulse, int quantizeSnap, float swingFactor) {
    int closeness = (int)Math.round((pulse / (double)quantizeSnap));
    int mostCloseQuantized = closeness * quantizeSnap;
    if (swingFactor > 0 && closeness % 2 != 0) {
      mostCloseQuantized = Math.round(mostCloseQuantized + quantizeSnap * 0.25f * swingFactor);
    }
    return mostCloseQuantized;
  }

  public void addEvent(TrackEvent event) {
    events.add(event);
  }

  /**
   * Adds the slot's full length once per note event of that slot. Events whose slot is not in the
   * list add nothing, and cuts are ignored.
   */
  public int calculateTotalPayloadMs(Collection slots) {
    int payloadMs = 0;

    Iterator iter = slots.iterator();

    while (iter.hasNext()) {
      Slot slot = (Slot)iter.next();

      int sampleTimeMs = slot.getSettings().getLengthMs();

      Iterator eventIter = events.iterator();

      while (eventIter.hasNext()) {
        TrackEvent event = (TrackEvent)eventIter.next();

        if (event.getType() != TrackEvent.TYPE_NOTE) {
          continue;
        }

        if (event.getSlotId() != slot.getId()) {
          continue;
        }

        payloadMs+= sampleTimeMs;
      }
    }

    return payloadMs;
  }

  public void clear() {
    events.clear();
  }

  /**
   * The events list and each event are cloned; the other fields are copied by super.clone.
   */
  @Override
  public Track clone() {
    try {
      Track result = (Track)super.clone();
      result.events = new ArrayList();
      Iterator iter = events.iterator();
      while (iter.hasNext()) {
        TrackEvent next = (TrackEvent)iter.next();
        result.events.add(next.clone());
      }
      return result;
    }
    catch (CloneNotSupportedException cnse) {
      throw new RuntimeException(cnse);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  public int getTotalLengthMs(float bpm) {
    return TempoUtil.pulsesToMillisCeil(getTotalLengthPulses(), bpm);
  }

  /**
   * @return the total length in pulses
   */
  public int getTotalLengthPulses() {
    return totalLengthPulses;
  }

  /**
   * @return the volume
   */
  public final float getVolume() {
    return volume;
  }

  public boolean isEmpty() {
    return events.isEmpty();
  }

  /**
   * @return the muted
   */
  @Override
  public final boolean isMuted() {
    return muted;
  }

  /**
   * A muted track mixes nothing and reports no progress. The sort is needed so findEvent sees
   * events in order.
   */
  public void mixDownTo(MixTrack stream, float bpm, List slots, int pulseOffset,
      TrackMixListener listener, byte [] buffer) {
    if (muted) {
      return;
    }

    resort();

    Iterator slotIter = slots.iterator();

    while (slotIter.hasNext()) {
      byte [] slotPcm = null;

      Slot slot = (Slot)slotIter.next();

      Iterator eventIter = events.iterator();

      while (eventIter.hasNext()) {
        TrackEvent event = (TrackEvent)eventIter.next();

        if (event.getSlotId() != slot.getId()) {
          continue;
        }

        switch (event.getType()) {
          case TrackEvent.TYPE_NOTE:
            // PCM is loaded lazily, so only slots that have notes on this track are read, and each
            // is read once.
            if (slotPcm == null) {
              slotPcm = slot.loadSamplePcm(true);
            }

            int slotLengthMs = slot.getSettings().getLengthMs();
            TrackEvent nextEvent = findEvent(event.getPulse(), slot.getId(), slot.getCutGroup(), slots);

            if (nextEvent != null) {
              // The cut length is the distance to the next event times the slot pitch; for
              // example, 500 ms to the next note at pitch 2 caps a 1500 ms sample at 1000 ms.
              float eventDistanceMs = TempoUtil.pulsesToMillis(nextEvent.getPulse() - event.getPulse(), bpm);

              // Cut if longer than the next event.
              slotLengthMs = Math.round(Math.min(
                  slotLengthMs,
                  eventDistanceMs * slot.getPitch()));
            }

            mixEvent(
                event,
                stream,
                bpm,
                slotPcm,
                slotLengthMs,
                pulseOffset,
                slot.getVolume(),
                slot.getPitch(),
                buffer);
            // Progress reports the full slot length, not the cut length, which matches
            // calculateTotalPayloadMs.
            int payloadMs = slot.getSettings().getLengthMs();

            if (listener != null) {
              listener.onTrackMixed(this, payloadMs);
            }
            break;
          default:
            Log.w(logTag, "Unknown event type: " + event);
            break;
        }
      }
    }
  }

  public void quantize(int quantizeSnap, float swingFactor) {
    Iterator iter = events.iterator();
    while (iter.hasNext()) {
      TrackEvent event = (TrackEvent)iter.next();
      event.setPulse(quantizePulse(event.getPulse(), quantizeSnap, swingFactor));
    }

    // Snapping can move two events onto the same pulse, so duplicates are removed afterwards.
    removeDuplicateEvents();
  }

  public void removeEvent(TrackEvent event) {
    events.remove(event);
  }

  public void resort() {
    Collections.sort(events);
  }

  /**
   * @param isMuted the muted to set
   */
  @Override
  public final void setMuted(boolean isMuted) {
    this.muted = isMuted;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param totalLengthPulses the totalLengthPulses to set
   */
  public void setTotalLengthPulses(int totalLengthPulses) {
    this.totalLengthPulses = totalLengthPulses;
  }

  /**
   * @param volume the volume to set
   */
  public final void setVolume(float volume) {
    this.volume = volume;
  }

  @Override
  public void updateHash(ChecksumStream stream) throws IOException {
    // Sorting first makes the checksum follow sort order rather than insertion order.
    resort();

    Iterator iter = events.iterator();
    while (iter.hasNext()) {
      TrackEvent event = (TrackEvent)iter.next();
      event.updateHash(stream);
    }
    stream.writeInt(totalLengthPulses);
    stream.writeUTF(name);
    stream.writeFloat(volume);
    stream.writeBoolean(muted);
  }

  /**
   * Visits the events in their current list order without sorting them.
   */
  public void visitEvents(TrackEventListener listener) {
    Iterator iter = events.iterator();

    while (iter.hasNext()) {
      TrackEvent event = (TrackEvent)iter.next();
      listener.onTrackEvent(event);
    }
  }

}
