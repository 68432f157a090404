package com.miderel.apps.mpa.model.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void quantizeSnapsToTheNearestStepSwingsTheOffStepsAndMergesHitsOfASlot() {
        Track track = new Track(96);
        int[][] hits = { { 2, 1 }, { 4, 1 }, { 9, 1 }, { 10, 1 }, { 10, 2 } };
        for (int[] hit : hits) {
            track.addEvent(new TrackEvent(hit[0], TrackEvent.TYPE_NOTE, hit[1], 0, -1));
        }
        track.quantize(6, 0.5f); // 1/16 notes; the off step moves by a quarter step times the swing

        final List<String> out = new ArrayList<String>();
        track.resort();
        track.visitEvents(new TrackEventListener() {
            public void onTrackEvent(TrackEvent e) {
                out.add(e.getSlotId() + "@" + e.getPulse());
            }
        });
        assertEquals("[1@0, 1@7, 1@12, 2@12]", out.toString());
    }

    @Test
    public void monoToStereoReadsAnyLengthAndSkipsWholeFrames() throws Exception {
        byte[] mono = { 1, 2, 3, 4, 5, 6, (byte) 200, 8 };
        MonoToStereoInputStream in = new MonoToStereoInputStream(new ByteArrayInputStream(mono));
        byte[] b = new byte[6];
        assertEquals(4, in.read(b));
        assertArrayEquals(new byte[] { 1, 2, 1, 2, 0, 0 }, b);
        assertEquals(4, in.skip(4));
        int[] bytes = new int[9];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = in.read();
        }
        assertArrayEquals(new int[] { 5, 6, 5, 6, 200, 8, 200, 8, -1 }, bytes);
    }

    @Test
    public void recorderWithoutAListenerTakesMixDownProgress() {
        new SequenceRecorder(null, null, 0, 0, true, true, null, null).onMixDownProgress(null, 1, 2);
    }
}
