package com.miderel.apps.mpa.grid;

/**
 * Model part, holding a sequence's metadata.
 */
final class SequenceInfo {
	/**
	 * Position in the model's sequence list, used to fetch the sequence again.
	 */
	int index;
	String name;
	int lengthBars;
}
