package com.miderel.apps.mpa.model.tuning;

/**
 * Keeps converters between different tunings.
 * 
 */
public abstract class Tuning {
	
	/**
	 * Twelfth root of two, the equal-tempered semitone step; twelve steps multiply to about 2.0,
	 * one octave.
	 */
	public static double SEMITONE_RATIO = 1.05946309435929;
	
	/**
	 * Ratio to go from semitone r1s to semitone r2s; (0, 7) gives about 1.498, and r2s below r1s
	 * gives a ratio under 1.
	 */
	public static double frequencyRatio(int r1s, int r2s) {
		return Math.pow(SEMITONE_RATIO, r2s - r1s);
	}

}
