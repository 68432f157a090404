package com.miderel.apps.mpa.model.streamer;

import static org.junit.Assert.assertEquals;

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
}
