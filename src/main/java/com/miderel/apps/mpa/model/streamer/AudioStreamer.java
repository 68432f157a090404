/*
 * Plays a raw PCM file through a pooled AudioTrack in stream mode and tracks the playback position
 * in MIDI pulses. start() reads the first block and posts a push to a dedicated pusher thread.
 * Each pushNext writes the block read last time, reads the next one and posts itself again about
 * bufferMillis later, so disk reads overlap playback. When the file runs out it either seeks back
 * to seekPosition and carries on, or notifies the listener on that listener's handler. Other
 * threads read the position through getPosition, and stop and release end the cycle.
 */
package com.miderel.apps.mpa.model.streamer;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.miderel.apps.mpa.engine.AudioTrackPool;
import com.miderel.apps.mpa.model.AudioSystemException;
import com.miderel.libs.math.ChunkedBuffer;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.math.ThreadUtils;
import com.miderel.libs.mpg.AudioFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class AudioStreamer {
    private static final String TAG = AudioStreamer.class.getSimpleName();
    /**
     * Shared by every instance; it sizes the buffer and converts between bytes, frames and time,
     * at the same 44100 rate the track is acquired with.
     */
    private static final AudioFormat format = new AudioFormat(44100, true);

    private final HandlerThread pusherThread;
    private final Handler pusherHandler;
    private final ChunkedBuffer buffer;
    private final RandomAccessFile file;

    private final AudioTrackPool trackPool;

    /**
     * Bytes of the file handed to the track so far. start resets it and a loop sets it to the seek
     * target, so the derived position follows the file offset.
     */
    private long bytesWritten;

    private int bufferMillis = 750;
    private int startOffsetMillis = 500;
    private boolean firstRun = true;
    /**
     * Bytes already read into the buffer that the next push will write; start fills it before the
     * first push.
     */
    private int pendingBytes = 0;
    private final float bpm;
    /**
     * Pulse to restart from when the file runs out; -1 means finish instead.
     */
    private int seekPosition = -1;
    private volatile boolean stopped = false;

    final AudioTrack audioTrack;
    private final Object lock = new Object();
    private volatile double playedSeconds = 0;
    /**
     * Pulses played, kept bufferMillis behind the audio written; written together with
     * playedSeconds under lock.
     */
    private volatile double position = -1;
    private volatile long lastWriteTime = -1;
    AudioStreamerListener listener = null;

    public AudioStreamer(String streamName, String filename, AudioTrackPool trackPool, float bpm, AudioStreamerListener listener)
            throws AudioSystemException, FileNotFoundException {
        this.listener = listener;

        // The pusher runs at urgent audio priority. All pushing and the track stop run on this
        // thread.
        pusherThread = new HandlerThread("Streamer pusher:" + streamName, Process.THREAD_PRIORITY_URGENT_AUDIO);
        pusherThread.start();
        pusherHandler = new Handler(pusherThread.getLooper());

        final int size = format.bytesForMillis(bufferMillis);
        buffer = new ChunkedBuffer(size, 5*1024);
        file = new RandomAccessFile(filename, "r");
        this.trackPool = trackPool;
        // The track is sized to the ChunkedBuffer's total, the most one push writes.
        audioTrack = trackPool.acquireTrack(44100, true, buffer.getTotalSize(), AudioTrack.MODE_STREAM);
        this.bpm = bpm;
    }

    /**
     * Reads the next data from the file into the buffer
     * 
     * @return the number of bytes read
     */
    private int readBuffer() throws IOException {
        return buffer.readFromFile(file, 5);
    }

    /**
     * Write the last read bytes to the audio track
     */
    private void writeToAudio() {
        int remainingBytes = pendingBytes;
        // Writes the chunks in order, at most each chunk's length, until the pending count is used
        // up; with 5120-byte chunks, 12000 pending bytes go out as 5120, 5120 and 1760.
        for(int i = 0; remainingBytes > 0; i++) {
            final byte[] cb = buffer.getChunk(i);

            final int count = Math.min(cb.length, remainingBytes);
            remainingBytes -= count;

            audioTrack.write(cb, 0, count);
            lastWriteTime = SystemClock.uptimeMillis();
            bytesWritten += count;
            synchronized(lock) {
                // Position comes from bytes written, not from the track's clock: 44100 whole
                // frames give 1.0 s, and with bufferMillis 750 the position is taken at 250 ms,
                // which is 12 pulses at 120 bpm.
                playedSeconds = (double)(bytesWritten / format.bytesPerFrame()) / format.getRate();
                position = TempoUtil.millisToPulses(playedSeconds * 1000 - bufferMillis, bpm);
            }

            // The loop stops after the last chunk even if bytes remain; only the log records that
            // case.
            if(i + 1 < buffer.getChunkCount()) continue;
            if(remainingBytes > 0) Log.w(TAG, "lastReadData larger than buffer");
            break;
        }
    }

    final void pushNext() {
        if(stopped) {
            return;
        }

        long before = SystemClock.uptimeMillis();
        // Kept for the seek branch, which waits for this block's play time.
        int lastGotBytes = pendingBytes;

        // Write out the previously read audio, reading will be done
        // concurrently by the disk and audio system
        writeToAudio();

        boolean reReadFileBuffer = false;
        try {
            pendingBytes = readBuffer();
            // A read of 0 bytes, or a failed read, is treated as the end of the file.
            reReadFileBuffer = pendingBytes > 0;
        } catch (IOException e) {
            Log.e(TAG, "Error reading stream", e);
        }

        if(reReadFileBuffer) {
            // schedule a new run exactly after bufferMillis from the last call
            long proximate = (before + bufferMillis);
            // Only the first repost comes early: 250 ms (750 - 500) after the first push instead
            // of 750.
            if(firstRun) {
                proximate -= startOffsetMillis;
                firstRun = false;
            }

            if(!stopped) {
                pusherHandler.postAtTime(new StreamerPushRunnable(this), proximate);
            }
        } else if(seekPosition != -1) {
            try {
                // seekPosition is in pulses. At 120 bpm a pulse is about 20.83 ms, so pulse 96
                // becomes 2.0 s, which is then turned into frames and then bytes.
                long seekPositionBytes = format.framesForSeconds(TempoUtil.pulseMillisForBpm(bpm) * seekPosition / 1000) * format.bytesPerFrame();
                file.seek(seekPositionBytes);
                // bytesWritten takes the file offset, so the position jumps to the loop point.
                bytesWritten = seekPositionBytes;
                pendingBytes = readBuffer();
                if(!stopped) {
                    // Waits for the play time of the block just written, less the time this call
                    // has already taken.
                    pusherHandler.postDelayed(new StreamerPushRunnable(this), format.millisForBytes(lastGotBytes)
                        - (SystemClock.uptimeMillis() - before));
                }
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            notifyFinished();
        }
    }

    private void notifyFinished() {
        if(listener != null) {
            // Delayed by bufferMillis, the span the position lags behind the writes.
            listener.getStreamerListenerHandler().postDelayed(new FinishedNotifier(this), bufferMillis);
        }
    }

    public double getPosition() {
        synchronized(lock) {
            final long cur = SystemClock.uptimeMillis();
            final long deltaMillis = lastWriteTime < 0 ? 0 : (cur - lastWriteTime);
            // Extrapolates from the last write using wall time, so the position moves smoothly
            // between pushes; before the first write it is the initial position.
            double estimatePulses = position + TempoUtil.millisToPulses(deltaMillis, bpm);
            return estimatePulses;
        }
    }

    /**
     * Takes effect only when the file next runs out; it does not move playback at once.
     */
    public void setSeekPosition(int position) {
        this.seekPosition = position;
    }

    /**
     * stop runs first so no push posts itself again. The pusher thread is then awaited before its
     * track goes back to the pool and the file is closed. Errors are logged, not thrown.
     */
    public synchronized void release() {
        try {
            stop();
            ThreadUtils.quitAndJoin(pusherThread, 5000);
            trackPool.releaseTrack(audioTrack);
            IoUtils.closeQuietly(file);
        } catch(Throwable t) {
            Log.e(TAG, "Error releasing streamer", t);
        }
    }

    public synchronized void start() {
        try {
            if(!stopped) {
                // The first block is read before play so that the first push has data to write.
                pendingBytes = readBuffer();
                audioTrack.play();
                stopped = false;
                bytesWritten = 0;
                pusherHandler.post(new StreamerPushRunnable(this));
            }
        } catch(IOException e) {
            Log.e(TAG, "Unexpected IOException", e);
            throw new RuntimeException("Unexpected IOException when trying to start the streamer. Is the RAF closed?", e);
        }
    }

    public synchronized void stop() {
        // The flag is set at once so queued pushes return early; the track stop is posted to the
        // pusher thread, so it runs between pushes, never during one.
        stopped = true;
        pusherHandler.post(new StopPlaybackRunnable(this));
    }
    
}
