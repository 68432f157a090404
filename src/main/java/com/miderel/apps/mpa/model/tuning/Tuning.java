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
	 * Ratio to go from semitone fromSemitone to semitone toSemitone; (0, 7) gives about 1.498, and
	 * toSemitone below fromSemitone gives a ratio under 1.
	 */
	public static double frequencyRatio(int fromSemitone, int toSemitone) {
		return Math.pow(SEMITONE_RATIO, toSemitone - fromSemitone);
	}

}
