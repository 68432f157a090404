/*
 * Converts a 16-bit PCM WAV file into an MP3 file using the LAME encoder. The caller's listener is
 * polled for cancellation before each chunk and receives percent progress after it. The LAME
 * encoder is opened before the WAV header is checked and closed in a finally block. Its output is
 * flushed once after the last chunk. Both file streams are closed on every exit path after the
 * input file has been opened.
 */
package com.miderel.libs.mp3;

import android.util.Log;

import com.miderel.libs.math.IoUtils;
import com.miderel.libs.mpg.DecoderException;
import com.miderel.libs.wav.WavInfo;
import com.miderel.libs.wav.WavUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import net.sourceforge.lame.Lame;

public class Mp3Encoder {
    private static final String TAG = Mp3Encoder.class.getSimpleName();

    /**
     * Reverses the two bytes of a 16-bit value, turning a big-endian readShort result into the
     * little-endian sample the WAV file holds, e.g. 0x1234 becomes 0x3412.
     */
    private static short swapBytes(short s) {
        return (short) ((s & 0xff) << 8 | (s >> 8 & 0xff) << 0);
    }

    public static void encode(String inFile, String outFile, EncodeProgressListener listener) throws Mp3Exception,
            DecoderException, IOException {
        FileInputStream fis = new FileInputStream(inFile);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(outFile);

            // The encoder is set up for exactly the format the header check below enforces, so
            // these values and that check must change together.
            int rate = 44100;
            int channels = 2;

            // The encoder is opened before the inner try block, so a failure here throws without
            // closeEncoder being called.
            if (Lame.initializeEncoder(rate, channels) < 0) {
                throw new Mp3Exception("initialization");
            }

            try {
                // Reading the header advances fis to the first sample byte, which is why the
                // buffered reader is created on fis only afterwards.
                final WavInfo wavInfo = WavUtils.readHeader(fis);
                if (wavInfo.getFormat().getRate() != 44100 || !wavInfo.getFormat().isStereo()) {
                    throw new DecoderException("invalid wav format");
                }

                // Each pass handles at most 65536 stereo frames (262144 PCM bytes), and both
                // channel arrays are reused across passes.
                final short[] left = new short[65536];
                final short[] right = new short[left.length];
                final byte[] mp3buf = new byte[1048576];

                int totalRead = 0;
                int samplesRead = 0;
                int dataSize = wavInfo.getDataSize();

                DataInputStream in = new DataInputStream(new BufferedInputStream(fis, 16384));

                boolean eof = false;
                while (!eof) {
                    // Cancellation is checked once per chunk, so it takes effect only between
                    // encode calls; the encoder is still closed by the finally block below.
                    if (listener.isCancelled()) {
                        throw new CancellationException();
                    }

                    // Any trailing 1 to 3 bytes of data are never read.
                    if (dataSize - totalRead < 2 * channels) { // no whole frame left
                        eof = true;
                        continue;
                    }

                    // For example, with 300000 bytes left, 300000 / 4 = 75000 frames remain and
                    // this pass takes min(75000, 65536) = 65536.
                    int samplesTotal = (dataSize - totalRead) / (2 * channels);
                    int samplesToWrite = Math.min(samplesTotal, left.length);

                    samplesRead = 0;
                    // If the stream ends early, frames read so far are still encoded. A frame
                    // whose left sample was read but whose right was not is dropped, because
                    // samplesRead is not incremented for it.
                    while (samplesRead < samplesToWrite) {
                        try {
                            short sampleL = swapBytes(in.readShort());
                            short sampleR = swapBytes(in.readShort());
                            totalRead += 4;
                            left[samplesRead] = sampleL;
                            right[samplesRead] = sampleR;
                            samplesRead++;
                        } catch (EOFException eofException) {
                            totalRead = dataSize;
                            break;
                        }
                    }
                    // The multiplication is done in long so totalRead * 100 cannot overflow int.
                    // For example, 500000 of 1000000 bytes gives 50.
                    listener.onProgress((int) ((totalRead * 100l) / dataSize));

                    // The return value is the number of MP3 bytes placed in mp3buf, and a negative
                    // value means failure.
                    int bytesEncoded = Lame.encode(left, right, samplesRead, mp3buf, mp3buf.length);
                    if (bytesEncoded < 0) {
                        throw new Mp3Exception("encoding");
                    }

                    fos.write(mp3buf, 0, bytesEncoded);
                }

                // may return one more mp3 frame
                int bytesEncoded = Lame.flushEncoder(mp3buf, mp3buf.length);
                if (bytesEncoded > 0) {
                    fos.write(mp3buf, 0, bytesEncoded);
                }
            } finally {
                // This runs even when the header check or encoding throws, and a close failure is
                // only logged so it cannot hide the original exception.
                if (Lame.closeEncoder() < 0) {
                    Log.w(TAG, "Failed to close the lame encoder");
                }
            }
        } finally {
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(fos);
        }
    }
}
