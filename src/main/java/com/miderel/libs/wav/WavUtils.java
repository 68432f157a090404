/*
 * Reads and writes the 44-byte canonical header of 16-bit PCM WAV files and reads sample ranges
 * from the data that follows. readHeader leaves the stream positioned at the first sample byte.
 * The sample readers depend on that, because they skip their offset relative to the current
 * position.
 */
package com.miderel.libs.wav;

import android.util.Log;

import com.miderel.libs.math.ChunkedBuffer;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.mpg.DecoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.io.IOUtils;

public final class WavUtils {
    private final static String TAG = WavUtils.class.getSimpleName();

    public static ChunkedBuffer readSamples(WavInfo wavInfo, InputStream inputStream) throws IOException {
        return readSamplesRange(wavInfo, inputStream, 0, wavInfo.getDataSize());
    }

    /**
     * The length is clamped to the end of the data chunk. For example, with dataSize 1000, offset
     * 800 and length 500, the length becomes 200. The stream must start at the first sample byte.
     */
    public static ChunkedBuffer readSamplesRange(WavInfo inWavInfo, InputStream in, int offset, int length) throws IOException {
        if (offset + length >= inWavInfo.getDataSize()) {
            length = inWavInfo.getDataSize() - offset;
        }

        final ChunkedBuffer buffer = new ChunkedBuffer(length, Math.min(length, 10240));
        IOUtils.skipFully(in, offset);
        buffer.readFromStream(in);
        return buffer;
    }    

    /**
     * Fields are read at fixed offsets, so the fmt chunk must be the first chunk and be exactly 16
     * bytes long.
     */
    public static WavInfo readHeader(InputStream inputStream) throws DecoderException, IOException {
        ByteBuffer buffer = ByteBuffer.allocate(44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        IOUtils.read(inputStream, buffer.array(), buffer.arrayOffset(), buffer.capacity());
        buffer.rewind();

        // Skips the RIFF id, RIFF size, WAVE tag, fmt id and fmt size to reach the audio format
        // field at offset 20.
        buffer.position(buffer.position() + 20);

        short encoding = buffer.getShort();
        check(encoding == 1, "Unsupported encoding: " + encoding); // Support only LPCM

        short channels = buffer.getShort();
        check(channels == 1 || channels == 2, "Unsupported channels: " + channels);

        int rate = buffer.getInt();
        check(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);

        // Skips the byte rate and block align fields to reach bits per sample at offset 34.
        buffer.position(buffer.position() + 6);
        short bits = buffer.getShort();
        check(bits == 16, "Unsupported bits: " + bits);

        int dataSize = 0;
        int chunksLookedThrough = 0;
        // The 8 bytes at offset 36 are the next chunk's id and size. A non-data chunk is skipped
        // by its size in the stream, and the following id and size are read into the start of the
        // buffer. Up to four non-data chunks are skipped, and the fifth throws.
        while (true) {
            int chunkType = buffer.getInt();
            if (chunkType == 0x61746164) { // "data"
                break;
            }
            if (chunksLookedThrough > 3) {
                Log.e(TAG, "Too many non-data chunks, giving up");
                throw new DecoderException("Too many non-data chunks");
            }
            chunksLookedThrough++;
            IOUtils.skip(inputStream, buffer.getInt());
            buffer.rewind();
            IOUtils.read(inputStream, buffer.array(), buffer.arrayOffset(), 8);
            buffer.rewind();
        }
        dataSize = buffer.getInt();

        check(dataSize > 0, "wrong datasize: " +dataSize);

        return new WavInfo(new AudioFormat(rate, channels == 2), dataSize);
    }

    /**
     * Builds the canonical 44-byte header. The RIFF size is 36 + dataSize, and the byte rate is
     * one second of audio, e.g. 176400 for 44100 Hz stereo. The buffer is returned with its
     * position at the end.
     */
    public static ByteBuffer buildHeader(AudioFormat format, int dataSize) {
        ByteBuffer buffer = ByteBuffer.allocate(44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        final int fileSize = 44 + dataSize;
        
        try {
            buffer.put("RIFF".getBytes("ASCII"));
            buffer.putInt(fileSize - 8);
            buffer.put("WAVE".getBytes("ASCII"));
            buffer.put("fmt ".getBytes("ASCII"));
            buffer.putInt(16);
            buffer.putShort((short) 1);
            buffer.putShort((short) (format.isStereo() ? 2 : 1));
            buffer.putInt(format.getRate());
            buffer.putInt(format.bytesForMillis(1000));
            buffer.putShort((short) (format.isStereo() ? 4 : 2));
            buffer.putShort((short) 16);
            buffer.put("data".getBytes("ASCII"));
            buffer.putInt(dataSize);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return buffer;
    }
    
    /**
     * Writes the backing array, so the buffer's position after building does not matter.
     */
    public static void writeHeader(OutputStream out, AudioFormat format, int dataSize) throws IOException {
        out.write(buildHeader(format, dataSize).array());
    }

    private static void check(boolean check, String msg) throws DecoderException {
        if (!check) {
            throw new DecoderException(msg);
        }
    }
}
