/*
 * Encodes a one-second 440 Hz stereo WAV to MP3 with Mp3Encoder, then decodes it back with Decoder
 * at several formats and start offsets. soundSeconds locates where audible sound ends in the
 * decoded PCM, and that time checks both the length and any offset. A zero-crossing count checks
 * the pitch after resampling to mono.
 */
package com.miderel.libs.mp3;

import static org.junit.Assert.assertEquals;

import com.miderel.libs.SineWav;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.mpg.Decoder;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp3EncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Seconds until the last non-silent frame of 16-bit little-endian PCM. */
    private static double soundSeconds(byte[] pcm, AudioFormat format) {
        // The scan walks back one 16-bit sample at a time while the magnitude is under 100, then
        // turns the byte offset into whole frames and divides by the rate. For example, offset
        // 176400 at 44100 Hz stereo is 44100 frames, which is 1.0 s.
        int last = pcm.length - 2;
        while (last > 0 && Math.abs((short) ((pcm[last] & 0xff) | (pcm[last + 1] << 8))) < 100) {
            last -= 2;
        }
        return (double) (last / format.bytesPerFrame()) / format.getRate();
    }

    @Test
    public void wavEncodedToMp3DecodesBackAtTheAskedRateAndChannels() throws Exception {
        AudioFormat cd = new AudioFormat(44100, true);
        File wav = SineWav.write(tmp.newFile("tone.wav"), cd, SineWav.pcm(cd, 1000, 440));
        File mp3 = tmp.newFile("tone.mp3");
        final int[] progress = new int[1];
        Mp3Encoder.encode(wav.getPath(), mp3.getPath(), new EncodeProgressListener() {
            public void onProgress(int percents) {
                progress[0] = percents;
            }

            public boolean isCancelled() {
                return false;
            }
        });
        // The last progress value passed to the listener is 100.
        assertEquals(100, progress[0]);

        byte[] stereo = Decoder.decodeFile(mp3.getPath(), cd, 0f, 2f);
        // The output has the length that was asked for, 2 s, even though the tone lasts 1 s.
        assertEquals(cd.bytesForMillis(2000), stereo.length);
        double seconds = soundSeconds(stereo, cd); // the encoder's delay adds a few frames
        assertEquals(1.0, seconds, 0.1);

        AudioFormat mono = new AudioFormat(22050, false);
        // Decoding the same file at 22050 Hz mono changes both the rate and the channel count.
        byte[] low = Decoder.decodeFile(mp3.getPath(), mono, 0f, 2f);
        assertEquals(1.0, soundSeconds(low, mono), 0.1);
        int crossings = 0;
        // At 22050 Hz, samples 4410 and 15435 fall at 0.2 s and 0.7 s. i steps two bytes at a
        // time, and low[i + 1] and low[i - 1] are the high bytes of this sample and the one
        // before, so a change of sign marks a crossing. Half a second at 440 Hz gives 220 periods.
        for (int i = 2 * 4410; i < 2 * 15435; i += 2) { // 0.2 s to 0.7 s
            crossings += ((low[i + 1] < 0) != (low[i - 1] < 0)) ? 1 : 0;
        }
        assertEquals(440, crossings, 10); // two a period: still a 440 Hz tone at the new rate

        byte[] tail = Decoder.decodeFile(mp3.getPath(), cd, 0.9f, 0.5f);
        // Starting at 0.9 s must move where the sound ends by 0.9 s, to within 10 ms.
        assertEquals(seconds - 0.9, soundSeconds(tail, cd), 0.01);
    }

    @Test
    public void wavWhoseDataEndsInAPartFrameIsEncodedToTheEnd() throws Exception {
        AudioFormat cd = new AudioFormat(44100, true);
        byte[] pcm = SineWav.pcm(cd, 1000, 440);
        // Two extra bytes are half of a 4-byte stereo frame, so the data ends in a partial frame.
        File wav = SineWav.write(tmp.newFile("odd.wav"), cd, Arrays.copyOf(pcm, pcm.length + 2));
        File mp3 = tmp.newFile("odd.mp3");
        final int[] rounds = new int[1];
        Mp3Encoder.encode(wav.getPath(), mp3.getPath(), new EncodeProgressListener() {
            public void onProgress(int percents) {
            }

            public boolean isCancelled() {
                // The encoder polls isCancelled; after 100 polls the encode stops so the test
                // cannot hang.
                return ++rounds[0] > 100; // a loop that never ends is cancelled here
            }
        });
        // The sound still reaches about 1 s, so the partial frame did not stop the encode early.
        assertEquals(1.0, soundSeconds(Decoder.decodeFile(mp3.getPath(), cd, 0f, 2f), cd), 0.1);
    }
}
