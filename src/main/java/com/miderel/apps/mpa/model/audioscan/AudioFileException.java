/*
 * Checked exception that carries the AudioFile involved in a failure, alongside the usual message
 * or cause.
 */
package com.miderel.apps.mpa.model.audioscan;

public class AudioFileException extends Exception {

	private static final long serialVersionUID = 1L;
	private final AudioFile audioFile;

	public AudioFileException(String message, AudioFile audioFile) {
		super(message);
		this.audioFile = audioFile;
	}
	
	public AudioFileException(String message, Throwable cause, AudioFile audioFile) {
		super(message, cause);
		this.audioFile = audioFile;
	}
	
	public AudioFileException(Throwable cause, AudioFile audioFile) {
		super(cause);
		this.audioFile = audioFile;
	}
	
	public AudioFile getAudioFile() {
		return audioFile;
	}
}
