/*
 * Slot that binds a source audio file to playback settings (trim, cut group, volume, pitch) and
 * turns it into a playable Sample on demand. Persistent fields are serialized and fed to
 * updateHash, while the sample, state and locks are runtime data that readObject rebuilds. load
 * decodes MP3 or WAV trimmed to the settings and moves the state from NOT_READY to READY or
 * BROKEN. Until a sample exists, play, activation and PCM access do nothing or return false or
 * null, and release drops the sample so load can run again.
 */
package com.miderel.apps.mpa.model.slots;

import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumSource;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumStream;
import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.apps.mpa.model.Sample;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.libs.math.ChunkedBuffer;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.math.MathUtils;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.mpg.Decoder;
import com.miderel.libs.mpg.DecoderException;
import com.miderel.libs.mpg.LowMemoryException;
import com.miderel.libs.sndfile.SndFile;
import com.miderel.libs.sndfile.SndFile.SndFileException;
import com.miderel.libs.wav.WavInfo;
import com.miderel.libs.wav.WavUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class Slot implements ChecksumSource, Serializable {

    /**
     * Reason codes reported by getBrokenReason after markBroken has run; the reason is REASON_NONE
     * otherwise.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_FILE_INACCESSIBLE = 16;
    public static final int REASON_UNSUPPORTED_FORMAT = 17;
    public static final int REASON_LOW_MEMORY = 18;
    public static final int REASON_UNKNOWN = 19;
    
    /**
     * Value of totalLengthMs until a WAV load measures the file; the MP3 path leaves it unchanged.
     */
    public static final int LENGTH_UNKNOWN = -1;

    /**
     * Only NOT_READY lets load do any work; a successful load gives READY, a failure gives BROKEN,
     * and release goes back to NOT_READY.
     */
    public static final int STATE_NOT_READY = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_BROKEN = 3;


    /**
     * Returns null for any code that is not one of the REASON_* constants.
     */
    public static String getReasonString(int reason) {
        switch (reason) {
        case REASON_NONE:
            return "No error";
        case REASON_FILE_INACCESSIBLE:
            return "File not accessible";
        case REASON_UNSUPPORTED_FORMAT:
            return "Unsupported format";
        case REASON_LOW_MEMORY:
            return "Not enough memory";
        case REASON_UNKNOWN:
            return "Unknown error";
        default:
            return null;
        }
    }


    private static final long serialVersionUID = 4L;
    private static final String TAG = Slot.class.getSimpleName();


    /**
     * Taken once from the model's id generator in the public constructor, and used in toString and
     * the hash.
     */
    private long id;
    private String name;

    /**
     * Start and length in milliseconds, used to trim the source at load; a length of 0 means no
     * trim has been chosen yet.
     */
    private SlotSettings settings = new SlotSettings();

    private int totalLengthMs = LENGTH_UNKNOWN;
    /**
     * Defaults to -1, which means no cut group.
     */
    private int cutGroup = -1;
    private float volume = 0.8f;

    private AudioFile sourceAudioFile;
    /**
     * Playback rate factor; getScaledLengthMs divides the length by it.
     */
    private float pitch = 1;

    // runtime state, not serialized
    private transient Object stateLock = new Object();
    /**
     * Serializes load calls separately from stateLock, so state queries and playback are not
     * blocked for the whole decode.
     */
    private transient Object loadLock = new Object();
    /**
     * Slot's state one of STATE_XXX constants
     */
    private transient int state = STATE_NOT_READY;

    private transient int brokenReason = REASON_NONE;
    /**
     * Null until a load succeeds and again after release; every access to it goes through
     * stateLock.
     */
    private transient Sample sample = null;


    protected Slot() {
        super();
    }


    public Slot(ModelStore model, String name, AudioFile sourceAudioFile) {
        this();

        // The id counter is advanced under the model's write lock. Unlocking in finally frees the
        // lock even if generation throws, and a save is scheduled in either case.
        model.lockWrite();
        try {
            this.id = model.getModel().generateNextLongId();
        }
        finally {
            model.unlockWrite();
            model.scheduleSave();
        }
        
        this.name = name;
        this.sourceAudioFile = sourceAudioFile;
    }


    /**
     * @param reason
     *            one of the REASON_* constants
     */
    private void markBroken(int reason, Throwable e) {
        // State and reason change together under stateLock, so readers never see BROKEN paired
        // with an older reason; the log call stays outside the lock.
        synchronized (stateLock) {
            state = STATE_BROKEN;
            brokenReason = reason;
        }

        Log.w(TAG, this + " broken, reason " + reason
                + ((e == null) ? "" : " due to " + e));
    }


    /**
     * Tries SndFile first and returns if that built the sample; otherwise it parses the WAV header
     * itself and reads only the configured range from the stream.
     */
    private void loadWav(final Engine engine) {
        if (loadWithSndFile(engine)) {
            return;
        }

        BufferedInputStream in = null;

        try {
            in = new BufferedInputStream(new FileInputStream(sourceAudioFile.getPath()), 1024);

            final WavInfo info = WavUtils.readHeader(in);

            // we only accept standard PCM formats
            if ((info.getFormat().bytesPerFrame() == 2 || info.getFormat()
                    .bytesPerFrame() == 4)
                    && info.getFormat().getRate() == 44100) {
                int wavLength = info.getFormat().millisForBytes(
                        info.getDataSize());

                // check config validity
                this.totalLengthMs = wavLength;
                // The measured length is stored before fix is given it, so both fix and the
                // empty-length default below use the real file length.
                this.settings.fix(this.totalLengthMs);

                // initialize with maximum length sample if the config
                // is empty
                if (this.settings.getLengthMs() == 0) {
                    // For example, a 2500 ms file with no trim yields start 0 and length 2500.
                    this.settings.setStartMs(0);
                    this.settings.setLengthMs(totalLengthMs);
                }

                // trim the wav and use only as much data as needed
                ChunkedBuffer data = WavUtils.readSamplesRange(info, in,
                        info.getFormat().bytesForMillis(
                                this.settings.getStartMs()),
                        info.getFormat().bytesForMillis(
                                this.settings.getLengthMs()));

                Sample newSample = new Sample(engine, this.name,
                        info.getFormat(), data);

                // Sample and state are published together, so a reader that sees READY also sees
                // the sample.
                synchronized (stateLock) {
                    this.sample = newSample;
                    this.state = STATE_READY;
                }
            }
            else {
                throw new DecoderException("Unsupported WAV format");
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; both
            // count as an inaccessible file.
            markBroken(REASON_FILE_INACCESSIBLE, e);
        }
        catch (IOException e) {
            markBroken(REASON_FILE_INACCESSIBLE, e);
        }
        catch (DecoderException e) {
            markBroken(REASON_UNSUPPORTED_FORMAT, e);
        }
        catch (Throwable e) {
            // Any other failure, including runtime errors, is recorded as REASON_UNKNOWN instead
            // of escaping load.
            markBroken(REASON_UNKNOWN, e);
        }
        finally {
            IoUtils.closeQuietly(in);
        }
    }


    /**
     * Returns true only after the sample is built and published. Any exception is logged and
     * yields false so loadWav can fall back, and the SndFile handle is released either way.
     */
    private boolean loadWithSndFile(Engine engine) {
        SndFile snd = null;
        try {
            snd = new SndFile(sourceAudioFile.getPath());

            // check config validity

            totalLengthMs = (int) snd.getDuration();
            // The duration is cast to int and treated as milliseconds, then given to fix before
            // the empty-length default, as in loadWav.
            settings.fix(totalLengthMs);

            // initialize with maximum length sample if the config is empty
            if (settings.getLengthMs() == 0) {
                settings.setStartMs(0);
                settings.setLengthMs(totalLengthMs);
            }
            
            // trim the file and use only as much data as needed
            byte[] data = snd.readBytes(settings.getStartMs(), settings.getLengthMs());

            // readBytes was given start and length in milliseconds, and the bytes are wrapped with
            // the format SndFile reports.
            Sample newSample = new Sample(engine, name, snd.getAudioFormat(), ChunkedBuffer.wrap(data));

            synchronized (stateLock) {
                sample = newSample;
                state = STATE_READY;
            }
            return true;
        }
        catch (SndFileException e) {
            Log.e(TAG, "Error in sndfile");
        }
        catch (IOException e) {
            Log.e(TAG, "Sample constructor failed with sndfile", e);
        }
        catch (Throwable e) {
            Log.e(TAG, "Unexpected error when trying sndfile", e);
        }
        finally {
            if (snd != null) {
                snd.release();
            }
        }
        
        return false;
    }


    /**
     * Decodes the MP3 source into PCM for playback, taking the configured
     * start and length into account.
     * 
     * @param engine
     */
    private void loadMp3(final Engine engine) {
        // Unlike the WAV path, nothing is fixed against a measured length. The start is kept, and
        // an empty length becomes 3000 ms, which is written back into the serialized settings.
        try {
            // if length is already defined, use that, otherwise we'll extract
            // something reasonable as a default
            if (this.settings.getLengthMs() == 0) {
                this.settings.setLengthMs(3000);
            }

            // The decoder is asked for a fixed 44100 Hz format, and the same object is used to
            // build the Sample.
            final AudioFormat format = new AudioFormat(44100, true);

            // calculate required duration and offset and do the actual loading
            byte[] data = Decoder.decodeFile(sourceAudioFile.getPath(), format, 
                    this.settings.getStartMs() / 1000f,
                        this.settings.getLengthMs() / 1000f);

            // Start and length went to the decoder in seconds; for example, 1500 ms and 3000 ms
            // become 1.5f and 3.0f.
            Sample newSample = new Sample(engine, getName(), format,
                    ChunkedBuffer.wrap(data));

            synchronized (stateLock) {
                sample = newSample;
                state = STATE_READY;
            }
        }
        catch (FileNotFoundException e) {
            // Only these four failures mark the slot broken; any other exception leaves the state
            // NOT_READY and propagates out of load.
            markBroken(REASON_FILE_INACCESSIBLE, e);
        }
        catch (DecoderException e) {
            markBroken(REASON_UNSUPPORTED_FORMAT, e);
        }
        catch (IOException e) {
            markBroken(REASON_FILE_INACCESSIBLE, e);
        }
        catch (LowMemoryException e) {
            markBroken(REASON_LOW_MEMORY, e);
        }
    }


    /**
     * After deserialization the transient fields are null or 0. The locks must be recreated before
     * any synchronized block runs, and the state is set to NOT_READY because 0 is not a valid
     * state constant.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();

        this.stateLock = new Object();
        this.loadLock = new Object();
        this.state = STATE_NOT_READY;

        this.brokenReason = REASON_NONE;
    }


    public void activateSample() throws AudioSystemException,
            IOException {
        synchronized (stateLock) {
            if (sample != null) {
                sample.activate();
            }
        }
    }


    /**
     * Stores a copy, so later edits to the caller's object do not reach the slot. A sample that is
     * already loaded keeps its old trim until it is released and loaded again.
     */
    public void changeSettings(SlotSettings newSettings) {
        settings = newSettings.clone();
    }


    /**
     * Copies trim, cut group, pitch and volume only; the id, name, source file and any loaded
     * sample stay as they are.
     */
    public void copyConfigurationFrom(Slot slot) {
        this.settings = slot.settings.clone();
        this.cutGroup = slot.cutGroup;
        this.pitch = slot.pitch;
        this.volume = slot.volume;
    }


    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }


    public int getBrokenReason() {
        synchronized (stateLock) {
            return this.brokenReason;
        }
    }


    public int getCutGroup() {
        return cutGroup;
    }


    public long getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public float getPitch() {
        return pitch;
    }


    /**
     * Length of the configured trim, not of the source file.
     */
    public int getSampleLengthMs() {
        return settings.getLengthMs();
    }


    /**
     * Playing time at the current pitch, rounded up: 3000 ms at pitch 2 gives 1500, and at pitch
     * 0.5 gives 6000.
     */
    public int getScaledLengthMs() {
        return (int) Math.ceil(settings.getLengthMs() / pitch);
    }


    /**
     * Returns the live settings object, not a copy, so changing it changes this slot.
     */
    public SlotSettings getSettings() {
        return settings;
    }


    public AudioFile getSourceAudioFile() {
        return sourceAudioFile;
    }


    public int getState() {
        synchronized (stateLock) {
            return this.state;
        }
    }


    public float getVolume() {
        return volume;
    }


    public boolean isSampleActivated() {
        synchronized (stateLock) {
            return sample != null && sample.isActive();
        }
    }


    /**
     * Only a NOT_READY slot is loaded, and READY or BROKEN slots are left alone, so retrying a
     * broken slot needs release or reset first. Locks are taken in the order loadLock, then
     * stateLock.
     */
    public void load(Engine engine) {
        synchronized (loadLock) {
            if (getState() == STATE_NOT_READY) {

                // An unreadable file is marked broken without any decode attempt.
                if (!sourceAudioFile.canRead()) {
                    markBroken(REASON_FILE_INACCESSIBLE, null);
                }
                else {
                    switch (sourceAudioFile.getType()) {
                    case MP3:
                        loadMp3(engine);
                        break;
                    case WAV:
                        loadWav(engine);
                        break;
                    default:
                        markBroken(REASON_UNSUPPORTED_FORMAT, null);
                    }
                }
             }
        }
    }


    public byte[] loadSamplePcm() {
        return loadSamplePcm(false);
    }


    /**
     * Returns null before a load. stateLock is held during the read so release cannot drop the
     * sample midway, and IOException is rethrown unchecked.
     */
    public byte[] loadSamplePcm(boolean expandToStereo) {
        synchronized (stateLock) {
            if (sample == null) {
                return null;
            }
            try {
                return sample.loadBytes(expandToStereo);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    public void passivateSample() {
        synchronized (stateLock) {
            if (sample != null) {
                sample.deactivate();
            }
        }
    }


    public boolean playSample() {
        return playSample(1);
    }


    public boolean playSample(float volumeFactor) {
        return playSample(volumeFactor, 1);
    }


    /**
     * Returns false unless the sample is loaded and activated. Factors multiply: a volume of 0.8
     * with volumeFactor 0.5 plays at 0.4.
     */
    public boolean playSample(float volumeFactor, float pitchFactor) {
        synchronized (stateLock) {
            if (sample == null || !sample.isActive()) {
                return false;
            }

            // The multiplied pitch is not clamped here; for example, pitch 1.5 with pitchFactor 2
            // plays at 3.0.
            sample.play(volume * volumeFactor, pitch * pitchFactor);
            return true;
        }
    }


    /**
     * Always ends in NOT_READY with no sample, even if deleting the temp file fails, so load can
     * run again; brokenReason keeps its last value.
     */
    public synchronized void release() {
        try {
            synchronized (stateLock) {
                if (sample != null) {
                    sample.deleteTempFile();
                }
            }
        }
        catch (Throwable t) {
            Log.w(TAG, "Error while releasing", t);
        }
        finally {
            synchronized (stateLock) {
                sample = null;
                state = STATE_NOT_READY;
            }
        }
    }


    public synchronized void reset() {
        release();
    }


    /**
     * Clamped to -1..99, where -1 means no cut group (OFF).
     */
    public void setCutGroup(int value) {
        if (value > 99) {
            value = 99;
        }
        else if (value < -1) {
            value = -1;
        }
        cutGroup = value;
    }



    public void setName(String name) {
        this.name = name;
    }


    public void setPitch(float pitch) {
        this.pitch = MathUtils.clamp(pitch, 0.1f, 2.0f);
    }


    /**
     * Volume is kept within 0..1 before the per-play volumeFactor is applied.
     */
    public void setVolume(float volume) {
        this.volume = MathUtils.clamp(volume, 0, 1);
    }


    public synchronized void stopSample() {
        synchronized (stateLock) {
            if (sample != null) {
                if (sample.isActive()) {
                    sample.stop();
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("slot[#%d '%s' %s]", id, name, sourceAudioFile.getFileName());
    }

    @Override
    public void updateHash(ChecksumStream out) throws IOException {
        // Persistent fields are written in a fixed order, so reordering or adding a write changes
        // every checksum; transient runtime state is left out.
        out.writeLong(id);
        out.writeUTF(name);
        sourceAudioFile.updateHash(out);
        settings.updateHash(out);
        out.writeInt(totalLengthMs);
        out.writeInt(cutGroup);
        out.writeFloat(volume);
        out.writeFloat(pitch);        
    }
}
