/*
 * Holds one decoded sample as raw PCM in a temp file and builds a player for it on demand.
 * activate and deactivate count references: the first activate reads the file and creates a
 * PlayableSample through AlternatingSample.create, and the last deactivate stops and releases it,
 * while play and stop require at least one activation. loadBytes reads the file, optionally
 * widening mono to stereo, and keeps stereo reads in a weakly held cache. deleteTempFile ends the
 * sample's life and passivates it first if it is still active.
 */
package com.miderel.apps.mpa.model;

import android.os.SystemClock;
import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.model.streamer.MonoToStereoInputStream;
import com.miderel.libs.wav.WavInfo;
import com.miderel.libs.wav.WavUtils;
import com.miderel.libs.math.ChunkedBuffer;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.mpg.DecoderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Sample audio data.
 *
 */
public final class Sample {

    private static final String TAG = Sample.class.getSimpleName();

    private final Engine engine;

    private final String name;

    /**
     * The format of this sample.
     */
    private final AudioFormat format;

    /**
     * The length of this sample in bytes.
     */
    private final int lengthBytes;

    /**
     * Result of format.millisForBytes() applied to the total byte count held in lengthBytes.
     */
    private final int lengthMs;

    /**
     * Temporary PCM file.
     */
    private final File tempFile;

    /**
     * Number of outstanding activate calls; activeSample is non-null exactly while this is above
     * zero.
     */
    private int refCount = 0;

    private PlayableSample activeSample = null;

    /**
     * Guards reads and writes of cachedBytes inside loadBytes.
     */
    private final Object lock = new Object();

    /**
     * Held weakly so the garbage collector may drop the array; a cleared reference makes loadBytes
     * read the file again.
     */
    private WeakReference cachedBytes = null;

    /**
     * Length and duration are taken from the buffer before it is written to the temp file.
     */
    public Sample(Engine engine, String name, AudioFormat format, ChunkedBuffer samples) throws IOException {
        this.engine = engine;
        this.name = name;
        this.format = format;

        this.lengthBytes = samples.getTotalSize();

        this.lengthMs = format.millisForBytes(lengthBytes);

        // write PCM data to tmp file
        this.tempFile = writeTempFile(engine, name, samples);
    }

    /**
     * Reads the WAV header and then the samples from the same stream, and closes the stream
     * whether decoding succeeds or throws.
     */
    public static Sample fromStream(Engine engine, String sampleName, InputStream inputStream)
            throws DecoderException, IOException {
        try {
            WavInfo wavInfo = WavUtils.readHeader(inputStream);
            ChunkedBuffer samples = WavUtils.readSamples(wavInfo, inputStream);
            return new Sample(engine, sampleName, wavInfo.getFormat(), samples);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    private static File writeTempFile(Engine engine, String name, ChunkedBuffer samples) throws IOException {
        // Created in the engine's tmp directory; deleteOnExit marks it for removal at JVM exit as
        // well as through deleteTempFile.
        File tempFile = File.createTempFile("sample", ".pcm", new File(engine.getTmpDirectory()));
        tempFile.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(tempFile);

        try {
            samples.writeTo(fos);
            Log.v(TAG, "PCM for " + name + " written to " + tempFile);
        } finally {
            IoUtils.closeQuietly(fos);
        }

        return tempFile;
    }

    /**
     * True for mono data; loadBytes never caches mono reads and caches stereo ones.
     */
    private boolean shouldStream() {
        return !format.isStereo();
    }

    /**
     * Stops before releasing the tracks; callers hold the monitor and have checked that
     * activeSample is non-null.
     */
    private void passivate() {
        activeSample.stop();
        activeSample.release();
        activeSample = null;
        Log.v(TAG, "Sample " + name + " passivated");
    }

    private void checkActivated() {
        if (!isActive()) {
            throw new IllegalStateException("Sample " + name + " not activated");
        }
    }

    /**
     * Both channels get the same volume, and speed is set before restart so the new rate applies
     * from the first frame.
     */
    public synchronized void play(float volume, float speed) {
        checkActivated();
        activeSample.setVolume(volume, volume);
        activeSample.setSpeed(speed);
        activeSample.restart();
    }

    /**
     * Raw file contents with no widening; activate passes this to the player, so mono samples play
     * as mono.
     */
    public synchronized byte[] readBytes() throws IOException {
        return loadBytes(false);
    }

    public synchronized byte[] loadBytes(boolean expandToStereo) throws IOException {
        byte[] bytes = null;

        // cache stereo data only
        if (!shouldStream()) {
            synchronized (lock) {
                if (cachedBytes != null) {
                    bytes = (byte[]) cachedBytes.get();
                }
            }
        }

        // Caching is stereo-only and expandToStereo affects only mono, so a cached array
        // always equals the raw file contents.
        if (bytes == null) {
            // Widening mono to stereo doubles the byte count, so 1000 mono bytes become 2000.
            long fileLength = tempFile.length();
            if (expandToStereo && !format.isStereo()) {
                fileLength *= 2L;
            }

            // read the whole file at once
            bytes = new byte[(int) fileLength];

            // An empty file is rejected before any stream is opened.
            if (bytes.length == 0) {
                throw new IllegalStateException(tempFile + " length is 0");
            }

            InputStream is = new FileInputStream(tempFile);

            if (expandToStereo && !format.isStereo()) {
                is = new MonoToStereoInputStream(is);
            }

            try {
                // A single read is expected to fill the array; a short count is logged, not
                // retried, and unread bytes stay zero.
                int readActual = is.read(bytes);
                if (readActual != bytes.length) {
                    // shouldn't happen
                    Log.w(TAG, "Actually read " + readActual +
                            " bytes, expected " + bytes.length + " for " + name);
                }

                // Only stereo results go into the cache, so a cached array always holds the raw
                // file bytes.
                if (!shouldStream()) {
                    synchronized (lock) {
                        cachedBytes = new WeakReference<>(bytes);
                    }
                }
            } finally {
                IoUtils.closeQuietly(is);
            }
        }

        return bytes;
    }

    public synchronized void deleteTempFile() {
        // Passivates even while activations are outstanding, and drops them.
        if (isActive()) {
            // refCount is zeroed after passivating so later deactivate calls only log.
            passivate();
            refCount = 0;
            Log.w(TAG, "Sample " + name + " was not passivated manually");
        }
        // A failed delete is only logged; the file stays marked by deleteOnExit.
        if (!tempFile.delete()) {
            Log.w(TAG, "Failed to delete tmp file " + tempFile + " for " + name);
        } else {
            Log.v(TAG, "Deleted tmp file " + tempFile + " for " + name);
        }
    }

    public synchronized boolean isActive() {
        return refCount > 0;
    }

    /**
     * Only the first activation builds the player; if reading or creating throws, refCount is left
     * unchanged and activate can be called again.
     */
    public synchronized void activate() throws AudioSystemException, IOException {
        if (!isActive()) {
            long begTime = SystemClock.uptimeMillis();
            byte[] pcm = readBytes();

            // AlternatingSample.create returns a LoopingSample on API 14 and later, so this may
            // block for the priming of two tracks only below that.
            activeSample = AlternatingSample.create(engine.getTrackPool(), format, pcm);

            long endTime = SystemClock.uptimeMillis();
            Log.v(TAG, "Sample " + name + " activated in " + (endTime - begTime) + " ms");
        }

        refCount++;
    }

    /**
     * Extra deactivate calls are logged and ignored, so the count never goes negative.
     */
    public synchronized void deactivate() {
        if (!isActive()) {
            Log.w(TAG, "Sample " + name + " not activated");
        } else {
            refCount--;
            if (refCount == 0) {
                passivate();
            }
        }
    }

    /**
     * Stopping leaves the sample activated, so play can follow without a new activate.
     */
    public synchronized void stop() {
        checkActivated();
        activeSample.stop();
    }

    public int getLengthBytes() {
        return lengthBytes;
    }

    public int getLengthMs() {
        return lengthMs;
    }
}
