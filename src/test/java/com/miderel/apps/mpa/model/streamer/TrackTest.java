/*
 * Checks four streamer pieces, each with input built in code: quantizing and merging Track events,
 * MixTrack reading a PCM range into a file, MonoToStereoInputStream doubling mono samples into
 * stereo frames, and a SequenceRecorder made with only null and zero arguments taking a progress
 * call. Results are read back only through public calls, or from the written file, and compared
 * with fixed expected values.
 */
package com.miderel.apps.mpa.model.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miderel.libs.SineWav;
import com.miderel.libs.mpg.AudioFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void quantizeSnapsToTheNearestStepSwingsTheOffStepsAndMergesHitsOfASlot() {
        Track track = new Track(96);
        // Each pair is {pulse, slot id}. Slot 1 appears at pulses 9 and 10, and slot 2 also
        // appears at pulse 10, so the merge can be seen.
        int[][] hits = { { 2, 1 }, { 4, 1 }, { 9, 1 }, { 10, 1 }, { 10, 2 } };
        for (int[] hit : hits) {
            track.addEvent(new TrackEvent(hit[0], TrackEvent.TYPE_NOTE, hit[1], 0, -1));
        }
        // With a step of 6 pulses, pulse 2 goes to 0 and pulses 9 and 10 go to 12. Pulse 4 goes to
        // step 6, an off step, which moves by 6 / 4 * 0.5 = 0.75 and lands on 7. The two slot 1
        // hits at 12 become one event, while slot 2 keeps its own.
        track.quantize(6, 0.5f); // 1/16 notes; the off step moves by a quarter step times the swing

        final List<String> out = new ArrayList<String>();
        // The list is read after resort, and the expected string is in pulse order.
        track.resort();
        track.visitEvents(new TrackEventListener() {
            public void onTrackEvent(TrackEvent e) {
                out.add(e.getSlotId() + "@" + e.getPulse());
            }
        });
        assertEquals("[1@0, 1@7, 1@12, 2@12]", out.toString());
    }

    @Test
    public void mixDownTakesTheSampleFromTheSourceOffset() throws Exception {
        byte[] tone = SineWav.pcm(new AudioFormat(44100, true), 20, 440);
        // At 44100 Hz stereo, 20 ms of tone is 3528 bytes, so the buffer is 7056 bytes: zeros
        // first, then the tone copied in by the next line.
        byte[] pcm = Arrays.copyOf(new byte[tone.length], 2 * tone.length); // 20 ms of silence, then the tone
        System.arraycopy(tone, 0, pcm, tone.length, tone.length);
        // The same check runs unstretched and stretched twofold, and each run uses a fresh temp
        // file.
        for (double stretch : new double[] { 1, 2 }) {
            File file = File.createTempFile("mix", ".pcm");
            MixTrack mix = new MixTrack(file.getPath(), 50);
            mix.mixDown(pcm, 0, 20, 20, 0, 1, stretch, new byte[1024]);
            mix.release();
            byte[] out = FileUtils.readFileToByteArray(file);
            file.delete();
            int peak = 0;
            for (int i = 0; i < out.length; i += 2) {
                // Bytes are joined low byte first into signed 16-bit samples. SineWav's amplitude
                // of 16000 lies well above the 8000 threshold, while the leading silence peaks at
                // 0.
                peak = Math.max(peak, Math.abs((short) ((out[i] & 0xff) | out[i + 1] << 8)));
            }
            assertTrue("stretch " + stretch, peak > 8000); // the tone, not the silence before it
        }
    }

    @Test
    public void monoToStereoReadsAnyLengthAndSkipsWholeFrames() throws Exception {
        byte[] mono = { 1, 2, 3, 4, 5, 6, (byte) 200, 8 };
        MonoToStereoInputStream in = new MonoToStereoInputStream(new ByteArrayInputStream(mono));
        byte[] b = new byte[6];
        // Each 2-byte mono sample becomes a 4-byte stereo frame. A 6-byte buffer holds one whole
        // frame, so read returns 4 and leaves the last two bytes untouched at 0.
        assertEquals(4, in.read(b));
        assertArrayEquals(new byte[] { 1, 2, 1, 2, 0, 0 }, b);
        // Skipping 4 output bytes drops one whole stereo frame, which is the mono sample {3, 4}.
        assertEquals(4, in.skip(4));
        int[] bytes = new int[9];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = in.read();
        }
        // read() gives bytes as 0 to 255, so (byte) 200 comes back as 200, and -1 marks the end
        // after the last frame.
        assertArrayEquals(new int[] { 5, 6, 5, 6, 200, 8, 200, 8, -1 }, bytes);
    }

    @Test
    public void recorderWithoutAListenerTakesMixDownProgress() {
        // The test passes only if the call throws nothing when the listener and every other object
        // argument are null.
        new SequenceRecorder(null, null, 0, 0, true, true, null, null).onMixDownProgress(null, 1, 2);
    }
}
