/*
 * Converts between MIDI pulses, beats, bars and milliseconds at a given tempo, using 24 pulses per
 * quarter note and four quarters per bar.
 */
package com.miderel.apps.mpa.model.streamer;

import android.util.FloatMath;

public abstract class TempoUtil {
    /** Midi pulses per quarter note */
    private static final int PPQ = 24;
    
    /** Pulses per bar */
    private static final int PPBar = PPQ * 4;
    
    public static double millisToPulses(double millis, float bpm) {
        float pulseMillis = pulseMillisForBpm(bpm);
        return millis / pulseMillis;
    }
    
    public static float pulseMillisForBpm(float bpm) {
        // At 120 bpm a pulse lasts 60000 / 120 / 24 ≈ 20.83 ms; bpm 0 gives infinity.
        return 60000f / bpm / PPQ;
    }
    
    public static float pulsesToMillis(int pulses, float bpm) {
        float pulseMillis = pulseMillisForBpm(bpm);
        return pulses * pulseMillis;
    }
    
    public static int barsToPulses(int barCount) {
        return barCount * PPBar;
    }

    public static int notesToPulses(int noteCount, int noteValue) {
        // noteValue is the note's fraction of a bar, so eighths (8) give 12 pulses each; a value
        // that does not divide 96 truncates first, so 5 gives 19.
        return (PPBar / noteValue) * noteCount;
    }
    
    public static int beatsToPulses(int beatCount) {
        return beatCount * PPQ;
    }
    
    public static int pulsesToMillisCeil(int pulses, float bpm) {
        // Ceil and round differ on fractions: 5 pulses at 120 bpm are 104.17 ms, which is 105 by
        // ceil and 104 rounded.
        return (int)FloatMath.ceil(pulsesToMillis(pulses, bpm));
    }
    
    public static int pulsesToMillisRounded(int pulses, float bpm) {
        return Math.round(pulsesToMillis(pulses, bpm));
    }
    
    public static String formatPosition(int curPositionPulses) {
        // Bar and beat count from 1 and the pulse within the beat from 0, so 100 pulses give
        // "02:01.04".
        int currentBar = (curPositionPulses / barsToPulses(1)) + 1;
        int currentBeat = (curPositionPulses % barsToPulses(1))/beatsToPulses(1)+1;
        int currentPulse = (curPositionPulses % beatsToPulses(1));
        String s = "%02d:%02d.%02d";
        return String.format(s, currentBar, currentBeat, currentPulse);
    }
}
