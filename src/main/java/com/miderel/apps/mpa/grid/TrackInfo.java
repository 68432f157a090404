package com.miderel.apps.mpa.grid;

/**
 * Model part, used to hold metadata about a track.
 */
final class TrackInfo {
	/**
	 * Position of the track within its sequence, used for later lookups.
	 */
	int index;
	String name;
}
