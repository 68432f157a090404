/*
 * JNI wrapper around the native mpg123 library that decodes compressed audio from an open file
 * descriptor into PCM bytes. Each Decoder owns one native handle, created by open after the
 * library has been initialized once per process. The caller then reads from it with read, or seeks
 * first and then reads, and must call close exactly once. decodeSegment and decodeFile bundle that
 * sequence to return a PCM buffer sized for a requested time range. Native calls report failure
 * through integer codes, and the Java side turns those codes into DecoderException.
 */
package com.miderel.libs.mpg;

import android.util.FloatMath;
import android.util.Log;

import com.miderel.libs.math.IoUtils;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public final class Decoder implements Closeable {
    private final static String TAG = Decoder.class.getSimpleName();

    static {
        // Native methods and the reflective lookup of the descriptor field must both be ready
        // before any Decoder method runs. A failure here makes the class unusable.
        System.loadLibrary("mpg123");
        try {
            findDescriptorField();
        } catch (Throwable t) {
            Log.e(TAG, "Error", t);
            throw new RuntimeException(t);
        }
    }

    private final static native int nativeGetFormat(int handle, int rate, boolean stereo);

    private final static native int nativeOpenFd(int handle, int fd);

    private final static native int nativeSetFormat(int handle, int rate, boolean stereo);

    private final static native int nativeInitializeLibrary();

    private final static native void nativeExitLibrary();

    private final static native int nativeCreateHandle(int[] error);

    private final static native void nativeDeleteHandle(int handle);

    private final static native long nativeSeek(int handle, long number, int whenceEnum);
    
    private final static native int nativeRead(int handle, byte[] buffer, int[] bytesRead);

    private static Field descriptorField;

    /**
     * The integer fd sits in a private field of FileDescriptor, whose name differs between Android
     * and the JVM. The first field that matches either name is made accessible and cached for
     * getDescriptorInt.
     */
    private static void findDescriptorField() {
        try {
            Field[] fields = FileDescriptor.class.getDeclaredFields();
            for (Field f : fields) {
                if (f.getName().equals("descriptor") || f.getName().equals("fd")) { // Android, JVM
                    f.setAccessible(true);
                    descriptorField = f;
                    return;
                }
            }
            throw new RuntimeException("Failed to get fd field from FileDescriptor: no 'descriptor' field found");
        } catch (Exception e) {
            throw new RuntimeException("Failed to get fd field from FileDescriptor", e);
        }
    }

    private static int getDescriptorInt(FileDescriptor fd) {
        try {
            return descriptorField.getInt(fd);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get fd from FileDescriptor", e);
        }
    }

    /**
     * Guarded by the Decoder.class lock in initialize, so the native library is initialized at
     * most once even with concurrent callers.
     */
    private static boolean initialized = false;

    private boolean closed = false;
    
    /**
     * Out-parameter array for nativeRead's byte count. It is reused by every read on this
     * instance, so one instance must not be read from two threads at once.
     */
    private int[] readCountOut = new int[1];
    
    /**
     * The native call reports errors through out[0] rather than its return value. If setting the
     * format or opening the fd fails, the new handle is deleted before the exception is rethrown.
     */
    public static Decoder open(int rate, boolean stereo, FileDescriptor fileDescriptor) throws DecoderException {
        initialize();

        int[] out = new int[1];
        int handle = nativeCreateHandle(out);
        if (out[0] != 0) {
            throw new DecoderException("Failed to create a decoder handle: " + out[0]);
        }

        Decoder decoder = new Decoder(handle);
        try {
            decoder.setFormat(rate, stereo);
            decoder.openFd(fileDescriptor);
        } catch (DecoderException e) {
            decoder.close();
            throw e;
        }
        return decoder;
    }

    public static Decoder open(AudioFormat audioFormat, FileDescriptor fileDescriptor) throws DecoderException {
        return open(audioFormat.getRate(), audioFormat.isStereo(), fileDescriptor);
    }

    public static void initialize() throws DecoderException {
        synchronized (Decoder.class) {
            if (!initialized) {
                int error = nativeInitializeLibrary();
                if (error != 0) {
                    throw new DecoderException("Failed to initialize native library (" + error + ")");
                }
                initialized = true;
            }
        }
    }

    private int rate;
    private boolean stereo;

    private int handle;
    
    private Decoder(int handle) {
        this.handle = handle;
    }

    private void setFormat(int rate, boolean stereo) throws DecoderException {
        int error = nativeSetFormat(handle, rate, stereo);
        if (error != 0) {
            throw new DecoderException("Failed to set format: " + error);
        }

        this.rate = rate;
        this.stereo = stereo;
    }

    private void openFd(FileDescriptor fd) throws DecoderException {
        int error = nativeOpenFd(handle, getDescriptorInt(fd));
        if (error != 0) {
            throw new DecoderException("Failed to open fd: " + error);
        }
    }
    
    /**
     * Returns the number of PCM bytes written into buffer, or -1. The -1 result covers the
     * end-of-stream code -12, and also the code -1 when it comes with a zero byte count. The code
     * -1 with a nonzero count still returns that count. The code -11 returns its count and calls
     * nativeGetFormat with this instance's stored rate and stereo flag. Any other nonzero code
     * throws.
     */
    public int read(byte[] buffer) throws DecoderException {
        int bytesRead = -1;
        int ret = nativeRead(handle, buffer, readCountOut);
        // -12: decoding done, -11: output format changed
        if (ret != -12) {
            if (ret == -11) {
                bytesRead = readCountOut[0];
                nativeGetFormat(handle, rate, stereo);
            } else if (ret == 0) {
                bytesRead = readCountOut[0];
            } else if (ret == -1 && readCountOut[0] != 0) {
                bytesRead = readCountOut[0];
            } else if (ret != -1) {
                throw new DecoderException("Failed to read stream: " + ret);
            }
        }
        return bytesRead;
    }

    /**
     * pcmFrames is a position in frames, not bytes, and whence is passed straight to native code.
     * A negative result means failure.
     */
    public long seek(long pcmFrames, int whence) {
        return nativeSeek(handle, pcmFrames, whence);
    }

    /**
     * Opens a decoder, seeks to startSec and allocates a buffer sized for lengthSec. It then reads
     * until read returns something other than 0 and returns the whole array; the byte count from
     * read is not returned.
     */
    public static byte[] decodeSegment(FileDescriptor fd, AudioFormat audioFormat, float startSec, float lengthSec)
            throws DecoderException, LowMemoryException {
        Decoder decoder = null;

        byte[] buffer = null;
        
        try {
            decoder = Decoder.open(audioFormat, fd);
            // The seek target is truncated to whole milliseconds by framesForSeconds.
            long seek = decoder.seek(audioFormat.framesForSeconds(startSec), 0); // SEEK_SET
            if (seek < 0) {
                throw new DecoderException("Decode error when seeking: " + seek);
            }

            // The length is rounded up to whole milliseconds before conversion. For example, 2.5 s
            // at 44100 Hz stereo is 2500 ms, giving 110250 frames, or 441000 bytes.
            final int bufSize = audioFormat.bytesForMillis((int) FloatMath.ceil(lengthSec * 1000));
            try {
               buffer = new byte[bufSize];
            } catch (OutOfMemoryError ome) {
               throw new LowMemoryException(ome); 
            }

            int bytesRead = 0;
            while (bytesRead == 0) {
                bytesRead = decoder.read(buffer);
            }
        } catch (LowMemoryException e) {
            throw e;
        } catch (Throwable t) {
            throw new DecoderException("unexpected error", t);
        } finally {
            // decoder is still null here if open threw, and closeQuietly is reached on every path.
            IoUtils.closeQuietly(decoder);
        }

        return buffer;
    }

    /**
     * The RandomAccessFile supplies the descriptor and stays open until decodeSegment has closed
     * its decoder.
     */
    public static byte[] decodeFile(String file, AudioFormat audioFormat, float startSec, float lengthSec)
            throws DecoderException, IOException, LowMemoryException {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            return decodeSegment(raf.getFD(), audioFormat, startSec, lengthSec);
        } finally {
            IoUtils.closeQuietly(raf);
        }
    }

    /**
     * Frees the native handle. A second call throws, so a handle is never deleted twice.
     */
    @Override
    public void close() {
        if (closed) {
            throw new IllegalStateException("already closed");
        }
        nativeDeleteHandle(handle);
        closed = true;
    }

    /**
     * Frees a handle the caller forgot to close and logs a warning, so the native handle is not
     * leaked.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!closed) {
            Log.w(TAG, "Decoder handle not closed manually");
            close();
        }
        super.finalize();
    }
}
