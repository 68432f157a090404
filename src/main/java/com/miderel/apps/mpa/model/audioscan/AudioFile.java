/*
 * Describes one audio file on disk, with a model-wide id and its path, name, size, parent
 * directory, base name and format, all captured once at construction. The id is taken from the
 * model before the file is checked. Later changes on disk are seen only by canRead and getUri,
 * which build a fresh File each time. updateHash feeds every captured field into a checksum
 * stream, and compareTo orders files by name.
 */
package com.miderel.apps.mpa.model.audioscan;

import android.util.Log;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumSource;
import com.miderel.apps.mpa.engine.model.checksum.ChecksumStream;
import com.miderel.apps.mpa.model.UnsupportedAudioFormatException;
import com.miderel.libs.math.NaturalOrder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public final class AudioFile implements ChecksumSource, Serializable, Comparable<AudioFile> {
	
	private static final long serialVersionUID = 1L;

	private static final String TAG = AudioFile.class.getSimpleName();
	
	/**
	 * Names that are hidden or lie under a hidden directory are rejected; then the extension test
	 * ignores case, so "Kick.WAV" passes but "a/.b/kick.wav" does not.
	 */
	public static boolean isSupported(String fileName) {
		if (fileName.contains("/.")) return false;
		if (fileName.startsWith(".")) return false;
		return 
				fileName.toLowerCase().endsWith(".wav") || 
				fileName.toLowerCase().endsWith(".aiff") || 
				fileName.toLowerCase().endsWith(".aif") || 
				fileName.toLowerCase().endsWith(".mp3"); 
	}
	
	private long id;
	private final AudioFileType type;
	private final String path;
	private final String fileName;
	private final long sizeBytes;
	private final String directory;
	private final String sampleName;
	
	public AudioFile(ModelStore modelStore, String path) throws UnsupportedAudioFormatException, FileNotFoundException {
		this(modelStore, path, false);
	}

	public AudioFile(ModelStore modelStore, String path, boolean allowNonexisting) throws UnsupportedAudioFormatException, FileNotFoundException {
		assignId(modelStore);
		this.path = path;
		File file = new File(path);
		// When a missing file is allowed, construction goes on and File.length reports 0 bytes.
		if (!file.exists()) {
			if (allowNonexisting) {
				Log.i(TAG, "File " + path + " does not exist but we are ignoring the problem");
			} else {
				throw new FileNotFoundException(path);
			}
		}
		fileName = file.getName();
		int dotIndex = fileName.lastIndexOf('.');
		// A leading dot or no dot keeps the whole name: ".wav" and "snare" stay as they are, while
		// "snare.wav" becomes "snare".
		sampleName = dotIndex <= 0 ? fileName : fileName.substring(0, dotIndex);
		sizeBytes = file.length();
		directory = file.getParent();
		// These checks accept the same extensions as isSupported; .aiff and .aif also get the WAV
		// type, and any other extension fails construction.
		if (path.toLowerCase().endsWith(".mp3")) {
			type = AudioFileType.MP3;
		} else if (
				path.toLowerCase().endsWith(".wav") || 
				path.toLowerCase().endsWith(".aiff") ||
				path.toLowerCase().endsWith(".aif")) {
			type = AudioFileType.WAV;
		} else {
			throw new UnsupportedAudioFormatException(path);
		}
	}

	private void assignId(ModelStore modelStore) {
		modelStore.lockWrite();
		// The unlock sits in finally so a failing id generator cannot leave the write lock held.
		try {
			this.id = modelStore.getModel().generateNextLongId();
		} finally {
			modelStore.unlockWrite();
		}
		modelStore.scheduleSave();
	}
	
	public boolean canRead() {
		return new File(path).canRead();
	}

	@Override
	public int compareTo(AudioFile another) {
		// Only file names count, so same-named files in different directories compare as equal.
		return NaturalOrder.compareCollated(fileName, another.fileName);
	}

	public final String getDirectory() {
		return directory;
	}

	public String getFileName() {
		return fileName;
	}

	public final String getFormattedSize() {
		// Sizes under 1024 KB show as whole kilobytes, larger ones as megabytes with one decimal:
		// 1536 bytes gives "2 Kb", 3145728 bytes gives "3.0 Mb".
		double sizeKB = sizeBytes / 1024D;
		if (sizeKB < 1024) {
			return String.format("%1.0f Kb", sizeKB);
		} else {
			return String.format("%1.1f Mb", sizeKB/1024D);
		}
	}

	public long getId() {
		return id;
	}
	
	public final String getPath() {
		return path;
	}

	public final String getSampleName() {
		return sampleName;
	}
	
	public final long getSizeBytes() {
		return sizeBytes;
	}

	public final AudioFileType getType() {
		return type;
	}

	public String getUri() {
		return new File(path).toURI().toString(); 
	}

	@Override
	public String toString() {
		return String.format("audio file #%d (%s, %s)", id, fileName, getFormattedSize());
	}

	@Override
	public void updateHash(ChecksumStream cs) throws IOException {
		// Fields go in a fixed order and the type as its ordinal, so reordering these writes or
		// the AudioFileType constants changes every hash.
		cs.writeLong(id);
		cs.writeUTF(path);
		cs.writeUTF(directory);
		cs.writeUTF(fileName);
		cs.writeUTF(sampleName);
		cs.writeLong(sizeBytes);
		cs.writeInt(type.ordinal());
	}
	
}
