/*
 * Static helpers for metronome-style mixing: one sample mixed in once per beat.
 */
package com.miderel.apps.mpa.model.streamer;

import com.miderel.apps.mpa.model.Sample;

import java.io.IOException;

public abstract class MixDownUtil {
	public static int getPayloadMs(Sample sample, int barCount) {
		// Multiplies the sample length by four for each bar.
		return sample.getLengthMs() * barCount * 4;
	}
	
	public static void mixSequence(MixTrack targetTrack, Sample sample, int bars, float bpm, int pulseOffset, byte[] buffer) {
		try {
			byte[] pcm = sample.readBytes();
			// Two bars from pulse 0 give hits at 0, 24, ..., 168. Volume is 1 only where the
			// absolute pulse is a bar start (0 and 96) and 0.6 elsewhere.
			for(int i = pulseOffset; i < TempoUtil.barsToPulses(bars) + pulseOffset; i += TempoUtil.beatsToPulses(1)) {
				float volume = 0.6f;
				if(i % TempoUtil.barsToPulses(1) == 0) {
					volume = 1;
				}
				final int seqStartMillis = (int)TempoUtil.pulsesToMillis(i, bpm);
				targetTrack.mixDown(pcm, 0, 0, sample.getLengthMs(), seqStartMillis, volume, 1.0, buffer);
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
}
