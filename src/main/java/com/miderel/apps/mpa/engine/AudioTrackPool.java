/*
 * Hands out Android AudioTrack instances for 16-bit PCM music-stream playback and caps how many
 * are live at once. acquireTrack raises a too-small buffer to the platform minimum and counts the
 * track before building it. It undoes the count if construction throws or the track comes back
 * uninitialized. releaseTrack releases the track and decrements the same counter, so each acquired
 * track has to come back through this pool once.
 */
package com.miderel.apps.mpa.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.miderel.apps.mpa.model.AudioSystemException;

import java.util.HashMap;
import java.util.Map;

public final class AudioTrackPool {
	private static final String TAG = AudioTrackPool.class.getSimpleName();
	
	private int tracksInUse = 0;
	/**
	 * Cap checked by acquireTrack; nothing in this class changes it.
	 */
	private int maxTracks = 30;
	
	private Map trackRegistry = new HashMap();
	
	public AudioTrackPool() {
		
	}

	private AudioTrack createTrack(int samplerate, boolean stereo, int size, int mode) {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
		        stereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, mode);
		
		return track;
	}
	
	public synchronized AudioTrack acquireTrack(int samplerate, boolean stereo, int size, int mode) throws AudioSystemException {
		
		if (tracksInUse >= maxTracks)
			throw new AudioSystemException("Too many audio tracks in use");
		
		int bufferSize;
		bufferSize = AudioTrack.getMinBufferSize(samplerate, 
				stereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		
		// Example: a request of 1024 bytes against a platform minimum of 4096 is raised to 4096
		// with a warning.
		if (size < bufferSize) {
			Log.w(TAG, "Specified buffer size (" + size + ") is smaller than minimum (" + bufferSize + "), increasing");
			size = bufferSize;
		}
		
		// Counted before construction so both failure paths below must decrement it again.
		tracksInUse++;
		
		AudioTrack track;
		try {
			track = createTrack(samplerate, stereo, size, mode);
		} catch (IllegalArgumentException e) {
			tracksInUse--;
			throw e;
		}
			
		if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
			track.release();
			tracksInUse--;
			throw new AudioSystemException("AudioTrack failed to initialize");
		}
		
		return track;
	}

	public synchronized void releaseTrack(AudioTrack track) {
		track.release();
		
		tracksInUse--;
		
		// A negative count means more releases than acquisitions; the track has already been
		// released when this throws.
		if (tracksInUse < 0)
			throw new IllegalStateException(
					"Perhaps one or more tracks are not created via the " + getClass().getSimpleName());
	}
}
