/*
 * List of audio files with helpers for copying, spotting duplicates and filtering by name.
 */
package com.miderel.apps.mpa.model.audioscan;

import java.util.ArrayList;

public class AudioFiles extends ArrayList<AudioFile> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shallow copy: the new list holds the same AudioFile objects.
	 */
	public final AudioFiles copy() {
		AudioFiles result = new AudioFiles();
		result.addAll(this);
		return result;
	}

	/**
	 * Name and byte size must both match; the directory is ignored.
	 */
	public boolean hasSimilarFile(AudioFile af) {
		for (AudioFile f : AudioFiles.this) {
			if (f.getFileName().equals(af.getFileName())) {
				if (f.getSizeBytes() == af.getSizeBytes()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs a name fragment query on this list, returning filtered list
	 */
	public final AudioFiles query(String queryText) {
		// Case-insensitive substring match in list order; an empty query matches every file.
		AudioFiles result = new AudioFiles();
		for (AudioFile af : AudioFiles.this) {
			if (af.getFileName().toUpperCase().contains(queryText.toUpperCase())) {
				result.add(af);
			}
		}
		return result;
	}

}
