/*
 * Holds one song's arrangement: the sequence definitions it knows, their placed instances on a
 * fixed number of tracks (kept by SongTracks), the current selection and the tempo. loadOrCreate
 * reads the model back from a Java-serialized .song file in the store directory, or builds a fresh
 * one. It then reconciles the model with the editor's SongEditorInfo, and save writes the model
 * back to the same kind of file. Edits to placements and selection go through SongTracks, whose
 * listener keeps selectedInstances in step and notifies SongModelListeners. render mixes every
 * placed instance into a WAV file, optionally encodes it to MP3, and reports progress and outcome
 * by posting runnables to a UI Handler.
 */
package com.miderel.apps.mpa.ui.views.song;

import android.os.Environment;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;

import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.streamer.MixTrack;
import com.miderel.libs.wav.WavUtils;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.mp3.Mp3Encoder;
import com.miderel.libs.mpg.AudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class SongModel implements Serializable
{
    /**
     * Log tag shared by every log call in this class.
     */
    static final String TAG = SongModel.class.getSimpleName();

    /**
     * Saved .song files can only be read back while this value matches the one they were written
     * with.
     */
    private static final long serialVersionUID = 1000L;

    private String projectName = "<unknown>";
    /**
     * Only read through getMaxLengthMeasures; reconcileSongEditorInfo does not change it.
     */
    private int maxLengthMeasures = 250;
    private int measureBeats = 4;
    private float bpm = 100f;

    /**
     * Fixed per instance at construction and kept through serialization, so a loaded song keeps
     * the track count it was saved with even if TOTAL_TRACKS has changed since.
     */
    private final int totalTracks;
    /**
     * Raw list of SequenceDefinition objects, edited only by reconcileSequenceDefinitions and
     * exposed read-only through getSequenceDefinitions.
     */
    private List sequenceDefinitions = new ArrayList();

    /**
     * Public and mutable; loadOrCreate reads it each time it has to build a new model.
     */
    public static int TOTAL_TRACKS = 4;

    /**
     * Transient, so it is not saved; readObject creates a new empty list because field
     * initializers do not run on deserialization.
     */
    private transient List listeners = new ArrayList();

    /**
     * Currently selected {@link SequenceInstance}s, across all
     * {@link SongTrack}s.
     */
    transient Set selectedInstances = new HashSet();
    /**
     * Owns every SequenceInstance and its track; most placement, hit-test and range queries here
     * delegate to it.
     */
    private SongTracks tracks;

    /**
     * This listener is added to {@link #tracks} to respond to changes in the
     * {@link SongTrack}s and update the model appropriately.
     */
    private SongTracks.Listener tracksListener = new SongTracks.Listener()
    {
        private static final long serialVersionUID = 1000L;

        @Override
        public void onSongTracksSequencePositionUpdated(SongTracks tracks)
        {
            // Position changes carry no selection data, so listeners are only told that the model
            // changed.
            notifyListeners();
        }

        @Override
        public void onSongTracksSelectionUpdated(
                SongTracks tracks, SequenceInstance si, boolean selected)
        {
            // In the shown code this callback is the only place that adds to or removes from
            // selectedInstances; the select and deselect methods just call setSelected on the
            // instance.
            if (selected)
            {
                selectedInstances.add(si);
            }
            else
            {
                selectedInstances.remove(si);
            }
            notifyListeners();
        }
    };

    public SongModel(int totalTracks)
    {
        this.totalTracks = totalTracks;
        // The tracks get the listener at construction; readObject attaches it again after loading.
        tracks = new SongTracks(this, tracksListener);
    }

    final void notifyListeners()
    {
        // Called synchronously on the caller's thread, in the order the listeners were added.
        for (SongModelListener l : (List<SongModelListener>) listeners)
        {
            l.onModelChanged(this);
        }
    }

    /**
     * Matches incoming definitions to current ones by getId. Current ones that match are updated
     * in place, so their instances stay placed. Current ones with no match are removed together
     * with all their instances. Incoming ones with no match are appended. Example: current ids 1
     * and 2, incoming ids 2 and 3: definition 2 is updated, 1 and its instances are removed, and 3
     * is added.
     */
    private final void reconcileSequenceDefinitions(
            Collection definitions)
    {
        Set alreadyThere = new HashSet();
        Set needCreating = new HashSet();
        Set needRemoving = new HashSet();
        for (Object sdObject : definitions)
        {
            SequenceDefinition d = (SequenceDefinition) sdObject;
            boolean found = false;
            for (SequenceDefinition cur : (List<SequenceDefinition>) sequenceDefinitions)
            {
                if (cur.getId() == d.getId())
                {
                    cur.updateFrom(d);
                    alreadyThere.add(cur);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                needCreating.add(d);
            }
        }
        // Deciding what to remove only after the matching pass avoids changing sequenceDefinitions
        // while it is being scanned.
        for (Object obj : sequenceDefinitions)
        {
            SequenceDefinition def = (SequenceDefinition) obj;
            if (!alreadyThere.contains(def))
            {
                needRemoving.add(def);
            }
        }

        for (SequenceDefinition def : (Set<SequenceDefinition>) needRemoving)
        {
            // Instances go first so no placement is left pointing at a definition the model no
            // longer lists.
            tracks.removeAllSequenceInstances(def);
            sequenceDefinitions.remove(def);
        }
        for (SequenceDefinition def : (Set<SequenceDefinition>) needCreating)
        {
            sequenceDefinitions.add(def);
        }

        notifyListeners();
    }

    /**
     * The file name comes from the editor info's name, the same way save builds its name from
     * projectName.
     */
    public static SongModel loadOrCreate(SongEditorInfo info)
    {
        SongModel song;
        final String storeDirectory = Model.getStoreDirectory();
        File songFile = new File(storeDirectory, info.getName() + ".song");
        final int totalTracks = SongModel.TOTAL_TRACKS;
        if (songFile.exists())
        {
            ObjectInputStream in = null;
            try
            {
                in = new ObjectInputStream(new FileInputStream(songFile));
                song = (SongModel) in.readObject();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to load " + songFile
                        + ", creating new model");
                song = new SongModel(totalTracks);
            }
            finally
            {
                IoUtils.closeQuietly(in);
            }
        }
        else
        {
            song = new SongModel(totalTracks);
        }

        // Done for both loaded and new models, so name, tempo and definitions always follow the
        // editor info.
        song.reconcileSongEditorInfo(info);
        return song;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        // Restores transient fields that deserialization leaves null, then reconnects the tracks
        // to this model's listener.
        in.defaultReadObject();
        selectedInstances = new HashSet();
        listeners = new ArrayList();
        tracks.setListener(tracksListener);
    }

    public final boolean addListener(SongModelListener l)
    {
        return listeners.add(l);
    }

    public final void addToSelection(SequenceInstance instance)
    {
        instance.setSelected(true);
    }

    /**
     * Passing -1 as the snap value turns snapping off, so the copy lands exactly at newStart on
     * the same track index; the result is null if the spot is taken.
     */
    public SequenceInstance copySequenceInstance(SequenceInstance instance,
            float newStart)
    {
        return createSequenceInstance(instance.getDefinition(), newStart,
                tracks.getTrackIndex(instance.getTrack()), -1f);
    }

    /**
     * A positive snap value rounds the start down to a multiple of that value; zero or less leaves
     * the start as given. Example: start 3.7 with snap 0.25 gives floor(14.8) = 14, so the start
     * becomes 3.5.
     */
    public SequenceInstance createSequenceInstance(
            SequenceDefinition definition, float measureStart, int trackIndex,
            float snapToMeasureSubdivInverseZeroNotAllowed)
    {
        if (snapToMeasureSubdivInverseZeroNotAllowed > 0)
        {
            measureStart = (FloatMath
                    .floor(measureStart
                            / snapToMeasureSubdivInverseZeroNotAllowed) * snapToMeasureSubdivInverseZeroNotAllowed);
        }
        SequenceInstance si;
        // The overlap test covers start to start plus the definition length on the target track.
        // On a hit nothing is created, listeners get onPlacementRefused, and null is returned.
        if (null != findHitSequence(measureStart, measureStart
                + definition.getLengthBars(), trackIndex))
        {
            for (SongModelListener l : (List<SongModelListener>) listeners)
            {
                l.onPlacementRefused();
            }
            si = null;
        }
        else
        {
            si = tracks.createSequenceInstance(definition, trackIndex,
                    measureStart);
        }

        return si;
    }

    public final void deselectAll()
    {
        // To avoid concurrent modification, we first copy the list and
        // then use this copy to deselect
        Set bulk = new HashSet(selectedInstances);
        for (Object obj : bulk)
        {
            SequenceInstance instance = (SequenceInstance) obj;
            instance.setSelected(false);
        }
    }

    /**
     * Offsets are taken from the earliest start of the current selection, not of originalSet, so a
     * selection must exist unless originalSet is empty. With a selection starting at 8, an
     * instance at 10 and a new position of 20, the copy lands at 22.
     */
    public Set duplicateAt(Collection originalSet, float newInitialPosition)
    {
        Set newInstances = new HashSet();
        // Null when nothing is selected.
        Float oldInitialPosition = getSelectionStartPosition();
        for (Object obj : originalSet)
        {
            SequenceInstance selected = (SequenceInstance) obj;
            SequenceInstance newInstance = copySequenceInstance(
                    selected,
                    selected.getStartMeasure() - oldInitialPosition
                            + newInitialPosition);
            newInstances.add(newInstance);
        }
        return newInstances;
    }

    public void duplicateSelection()
    {
        // The copies are placed right after the current end of the song.
        final float startPos = getEndPosition();
        Set resultSet = duplicateAt(selectedInstances, startPos);
        // Clears the old selection before the new copies are selected, so only the copies stay
        // selected.
        deselectAll();
        // Select the new ones
        for (Object obj : resultSet)
        {
            SequenceInstance newSequence = (SequenceInstance) obj;
            addToSelection(newSequence);
        }
    }

    public void eraseSelection()
    {
        // To avoid concurrent modification, we first copy the list and
        // then use this copy to deselect
        Set bulk = new HashSet(selectedInstances);
        for (Object obj : bulk)
        {
            SequenceInstance instance = (SequenceInstance) obj;
            instance.setSelected(false);
            // The instance is deselected before it leaves the tracks.
            tracks.removeSequenceInstance(instance);
        }
    }

    /**
     * Hit test over a span of measures on one track; returns an overlapping instance or null.
     */
    public SequenceInstance findHitSequence(float measureStart,
            float measureEnd, int trackIndex)
    {
        return tracks.findHitSequence(measureStart, measureEnd, trackIndex);
    }

    /**
     * Hit test at a single measure position on one track.
     */
    public SequenceInstance findHitSequence(float measure, int trackIndex)
    {
        return tracks.findHitSequence(measure, trackIndex);
    }

    public final float getBpm()
    {
        return bpm;
    }

    public final float getEndPosition()
    {
        return tracks.getEndPosition();
    }
    
    public final int getMaxLengthMeasures()
    {
        return maxLengthMeasures;
    }

    public final int getMeasureBeats()
    {
        return measureBeats;
    }

    /**
     * Smallest start measure in the current selection, or null when the selection is empty.
     * Example: selected starts 6, 2 and 9 give 2.
     */
    public final Float getSelectionStartPosition()
    {
        Float startPos = null;
        for (Object obj : selectedInstances)
        {
            SequenceInstance instance = (SequenceInstance) obj;
            if (null == startPos || startPos > instance.getStartMeasure())
            {
                startPos = instance.getStartMeasure();
            }
        }
        return startPos;
    }

    public List getSequenceDefinitions()
    {
        // Read-only view: callers see later reconciliation changes but cannot edit the list.
        return Collections.unmodifiableList(sequenceDefinitions);
    }

    public final Collection getSequenceInstancesBetween(float startPos,
            float endPos)
    {
        return tracks.getSequenceInstancesBetween(startPos, endPos);
    }

    public int getTotalSelected()
    {
        return selectedInstances.size();
    }

    public final int getTotalTracks()
    {
        return totalTracks;
    }

    public final int getTrackIndex(SongTrack track)
    {
        return tracks.getTrackIndex(track);
    }

    public final boolean isSelectionEmpty()
    {
        return selectedInstances.isEmpty();
    }

    /**
     * Counts four beats per measure. Example: 10 measures at 120 bpm gives 4 * 10 / 120 * 60 = 20
     * seconds.
     */
    public final float measureToTimeSec(float measures)
    {
        return 4f * measures / bpm * 60;
    }

    /**
     * Name and tempo are replaced before definitions are reconciled, so listeners notified at the
     * end of reconciliation see the new tempo.
     */
    public final void reconcileSongEditorInfo(SongEditorInfo info)
    {
        this.projectName = info.getName();
        this.bpm = info.getTempo();
        reconcileSequenceDefinitions(info.getSequences());
    }

    public final void removeFromSelection(SequenceInstance instance)
    {
        instance.setSelected(false);
    }

    public final boolean removeListener(SongModelListener l)
    {
        return listeners.remove(l);
    }

    /**
     * Blocks the calling thread, with at least a two-second wait at the start, and reports all
     * progress and results only by posting runnables to uiHandler. When the song has no content,
     * no file is made, yet success is true and the result name stays null.
     */
    public final void render(final RenderingCallback callback,
            Handler uiHandler, boolean generateMp3)
    {
        MixTrack mixTrack = null;
        String wavFileName = null;
        String mp3FileName = null;
        String resultFileName = null;
        boolean success = false;
        try
        {
            int waitCount = 0;
            uiHandler.post(new PreparingRunnable(this, callback));
            // Wait 2 seconds, checking for cancellation every 100 ms
            while (true)
            {
                // Sleeps 100 ms twenty times and checks for cancellation after each sleep, so a
                // cancel is noticed within about 100 ms.
                if (waitCount < 2000)
                {
                    Thread.sleep(100);
                    waitCount += 100;
                    if (callback.isCancelled())
                    {
                        throw new CancellationException();
                    }
                }
                else
                {
                    break;
                }
            }
            if (tracks.getEndPosition() > 0)
            {
                // Mix the data
                long totalLength = Math.round(measureToTimeSec(tracks
                        .getEndPosition()) * 1000.0);

                // Written to the external storage root; the default project gets a fixed file name
                // instead of its model name.
                wavFileName = Environment.getExternalStorageDirectory() + "/"
                        + (projectName.equals(Model.DEFAULT_MODEL_FILE_NAME) ? "DefaultMPAProject" : projectName)
                        + ".wav";

                mixTrack = new MixTrack(wavFileName, totalLength);

                final int BUFSIZE = 256 * 1024; // 256 KB

                byte[] tmpBuf = new byte[BUFSIZE];

                // Build the WAV header; it is written over the start of the
                // file once mixing is done
                AudioFormat monoFormat = new AudioFormat(
                        44100, // samplingFreq
                        true
                        );
                // The header takes the first 44 bytes of the mix file, so the data after it is
                // that much shorter than the song.
                int monoLengthBytes = (int) monoFormat
                        .bytesForMillisLong(totalLength) - 44;
                byte[] wavHeader = WavUtils.buildHeader(monoFormat,
                        monoLengthBytes).array();
                int wavHeaderSize = wavHeader.length;
                // Counted over every definition, so the progress divisor also includes instances
                // whose definition has no file.
                int totalSequences = 0;
                for (SequenceDefinition def : (List<SequenceDefinition>) sequenceDefinitions)
                {
                    Collection instances = tracks
                            .getAllSequenceInstances(def);
                    totalSequences += instances.size();
                }
                int currentSequence = 0;
                for (SequenceDefinition def : (List<SequenceDefinition>) sequenceDefinitions)
                {
                    // Definitions without an audio file, and those with no placed instances, are
                    // skipped without reading anything.
                    if (def.getFile() == null)
                    {
                        continue;
                    }
                    Collection instances = tracks
                            .getAllSequenceInstances(def);
                    if (instances.isEmpty())
                    {
                        continue;
                    }
                    // The whole sequence file is read into memory once and reused for each of its
                    // instances.
                    byte[] sequenceData = IoUtils.readBytes(new File(def
                            .getFile()));
                    for (Object instObj : instances)
                    {
                        SequenceInstance inst = (SequenceInstance) instObj;
                        // Cancellation is checked before each instance is mixed, so a cancel stops
                        // the mix between instances.
                        if (callback.isCancelled())
                        {
                            throw new CancellationException();
                        }
                        int positionMs = (int) Math.round(measureToTimeSec(inst
                                .getStartMeasure()) * 1000.0);
                        // Instance length is worked out from the byte count using the same mono
                        // format as the header.
                        long lengthMs = monoFormat
                                .millisForBytesLong(sequenceData.length);
                        // Both values are passed to mixDownUnstretched as int, so larger values
                        // stop the render with an error.
                        if (positionMs >= Integer.MAX_VALUE)
                        {
                            throw new IllegalStateException("positionMs too big");
                        }
                        if (lengthMs >= Integer.MAX_VALUE)
                        {
                            throw new IllegalStateException("lengthMs too big");
                        }
                        mixTrack.mixDownUnstretched(sequenceData, 0, 0,
                                (int) lengthMs, positionMs, 1.0, tmpBuf,
                                wavHeaderSize);
                        currentSequence++;
                        // Example: after the 3rd of 4 instances this gives 75.
                        int percent = (currentSequence * 100) / totalSequences;
                        uiHandler.post(new RenderingWavRunnable(this, callback,
                                percent));
                    }
                }
                // The mix must be complete before the header is written over the start of the
                // file.
                mixTrack.flush();
                mixTrack.release();

                // Write the WAV header
                RandomAccessFile out = new RandomAccessFile(new File(
                        wavFileName), "rw");
                try
                {
                    out.seek(0);
                    out.write(wavHeader);
                }
                finally
                {
                    out.close();
                }

                // Convert it to mp3
                if (generateMp3)
                {
                    mp3FileName = Environment.getExternalStorageDirectory()
                            + "/"
                            + (projectName.equals(Model.DEFAULT_MODEL_FILE_NAME) ? "DefaultMPAProject" : projectName)
                            + ".mp3";
                    Mp3Encoder.encode(wavFileName, mp3FileName,
                            new Mp3EncodingListener(this, uiHandler, callback));
                }
            }
            // The caller is given the MP3 name only when encoding was requested; otherwise it gets
            // the WAV name.
            resultFileName = generateMp3 ? mp3FileName : wavFileName;
            success = true;
        }
        catch (CancellationException e)
        {
            Log.w(TAG, "Canceled rendering");
            uiHandler.post(new CanceledRunnable(this, callback));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error rendering", e);
            uiHandler.post(new IoErrorRunnable(this, callback));
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Error rendering", t);
            uiHandler.post(new UnknownErrorRunnable(this, callback));
        }
        finally
        {
            // Always posted after any failure runnable, so the final result reaches the callback
            // last on the Handler's queue.
            uiHandler.post(new DeferredCallbackRunnable(this, callback,
                    success, resultFileName));
            if (mixTrack != null)
            {
                mixTrack.release();
            }
            // When MP3 output was requested the intermediate WAV is deleted, whether or not
            // encoding finished.
            if (wavFileName != null && generateMp3)
            {
                new File(wavFileName).delete();
            }
        }
    }

    /**
     * Writes the whole model, including its tracks, to storeDirectory/projectName.song. A failure
     * is logged and then rethrown to the caller.
     */
    public final void save() throws IOException
    {
        File file = new File(Model.getStoreDirectory(), projectName + ".song");
        ObjectOutputStream out = null;
        try
        {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(this);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to save song to " + file, e);
            throw e;
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Replaces the selection with every instance that lies inside the given measure span and track
     * range.
     */
    public void selectBetween(float startMeasure, float endMeasure,
            int fromTrack, int toTrack)
    {
        deselectAll();
        Iterator it = tracks.getSequenceInstancesInside(startMeasure,
                endMeasure, fromTrack, toTrack).iterator();
        while (it.hasNext())
        {
            SequenceInstance si = (SequenceInstance) it.next();
            addToSelection(si);
        }

    }

    public final void selectOne(SequenceInstance instance)
    {
        deselectAll();
        instance.setSelected(true);
    }

    /**
     * Expands a selection of two or more instances to everything inside their bounding box of
     * measures and tracks; smaller selections are left as they are. Example: one instance spans
     * measures 2 to 4 on track 0 and another spans 6 to 8 on track 2, so everything inside
     * measures 2 to 8 on tracks 0 to 2 gets selected.
     */
    public void selectRange()
    {
        if (selectedInstances.size() < 2)
        {
            return;
        }
        // The first element of the set seeds all four bounds before the loop widens them.
        float startMeasure = ((SequenceInstance) selectedInstances.iterator().next())
                .getStartMeasure();
        float endMeasure = ((SequenceInstance) selectedInstances.iterator().next()).getEndMeasure();
        int startTrack = getTrackIndex(((SequenceInstance) selectedInstances.iterator().next())
                .getTrack());
        int endTrack = getTrackIndex(((SequenceInstance) selectedInstances.iterator().next())
                .getTrack());
        for (Object obj : selectedInstances)
        {
            SequenceInstance si = (SequenceInstance) obj;
            if (si.getStartMeasure() < startMeasure)
            {
                startMeasure = si.getStartMeasure();
            }
            if (si.getEndMeasure() > endMeasure)
            {
                endMeasure = si.getEndMeasure();
            }
            int trackIndex = getTrackIndex(si.getTrack());
            if (trackIndex < startTrack)
            {
                startTrack = trackIndex;
            }
            if (trackIndex > endTrack)
            {
                endTrack = trackIndex;
            }
        }
        selectBetween(startMeasure, endMeasure, startTrack, endTrack);
    }

    public enum RenderingStage
    {
        PREPARING, RENDERING_WAV, ENCODING_MP3;
    }

    public enum RenderingFailure
    {
        IO_ERROR, CANCELED, UNKNOWN;
    }
}
