/*
 * Writes a half-second 22050 Hz stereo sine WAV with SineWav, opens it with SndFile, and checks
 * the reported duration in milliseconds, the rate and the channel count. It then checks that
 * readBytes returns the same bytes as slicing the written PCM, for the whole file and for a range
 * given in milliseconds. release runs in finally, so the file is released even when an assertion
 * fails.
 */
package com.miderel.libs.sndfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miderel.libs.SineWav;
import com.miderel.libs.mpg.AudioFormat;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SndFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsInfoAndFramesOfAWav() throws Exception {
        AudioFormat format = new AudioFormat(22050, true);
        byte[] pcm = SineWav.pcm(format, 500, 440);
        SndFile snd = new SndFile(SineWav.write(tmp.newFile("a.wav"), format, pcm).getPath());
        try {
            assertEquals(500, snd.getDuration());
            assertEquals(22050, snd.getAudioFormat().getRate());
            assertEquals(true, snd.getAudioFormat().isStereo());
            // length 0: the whole file, nothing after it
            assertArrayEquals(pcm, snd.readBytes(0, 0));
            // At 22050 Hz stereo, 100 ms is 2205 frames, or 8820 bytes, and 200 ms is 17640 bytes.
            int from = format.bytesForMillis(100);
            assertArrayEquals(Arrays.copyOfRange(pcm, from, from + format.bytesForMillis(200)),
                    snd.readBytes(100, 200));
        } finally {
            snd.release();
        }
    }
}
