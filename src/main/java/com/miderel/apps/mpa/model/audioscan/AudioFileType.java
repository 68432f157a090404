/*
 * Formats of an AudioFile; AIFF files count as WAV, and ordinals feed checksums.
 */
package com.miderel.apps.mpa.model.audioscan;

public enum AudioFileType {

	MP3,

	WAV

}
