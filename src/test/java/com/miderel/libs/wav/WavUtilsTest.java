/*
 * Writes a 200 ms stereo sine WAV, reads its header through a small BufferedInputStream with
 * WavUtils.readHeader, then reads a range of samples with readSamplesRange and compares it with
 * the same slice of the written PCM.
 */
package com.miderel.libs.wav;

import static org.junit.Assert.assertArrayEquals;

import com.miderel.libs.SineWav;
import com.miderel.libs.math.ChunkedBuffer;
import com.miderel.libs.mpg.AudioFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsARangeFromABufferedStream() throws Exception {
        AudioFormat format = new AudioFormat(44100, true);
        byte[] pcm = SineWav.pcm(format, 200, 440);
        // The 1024-byte buffer is much smaller than the 8820-byte offset of 50 ms, so reaching the
        // range means reading well past what the buffer holds.
        InputStream in = new BufferedInputStream(
                new FileInputStream(SineWav.write(tmp.newFile("a.wav"), format, pcm)), 1024);
        try {
            WavInfo info = WavUtils.readHeader(in);
            int from = format.bytesForMillis(50);
            int length = format.bytesForMillis(100);
            // from and length are byte counts into the sample data, counted from its first byte,
            // as the compare with pcm shows.
            ChunkedBuffer range = WavUtils.readSamplesRange(info, in, from, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The ChunkedBuffer is written into one array so the whole range can be compared at
            // once.
            range.writeTo(out);
            assertArrayEquals(Arrays.copyOfRange(pcm, from, from + length), out.toByteArray());
        } finally {
            in.close();
        }
    }
}
