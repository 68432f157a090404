/*
 * Plays one AudioFile at a time through a single MediaPlayer and sends the engine a reply on each
 * start and stop. Every public method is synchronized on this player, and play calls stop first,
 * so the MediaPlayer is reset before each new data source. The completion and error callbacks both
 * go through stop.
 */
package com.miderel.apps.mpa.model.audioscan;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.engine.EngineMessages;

import java.io.IOException;

public final class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	private static final String TAG = AudioPlayer.class.getSimpleName();
	private final MediaPlayer player;
	private final Engine engine;
	
	public AudioPlayer(Engine engine) {
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		this.engine = engine;
	}
	
	public synchronized void stop() {
		if (player.isPlaying()) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// eat it
			}
		}
		// reset runs whether or not playback was active, returning the player to the idle state in
		// which setDataSource is allowed.
		player.reset();
		engine.sendReply(EngineMessages.obtain(2110, 0));
		SystemClock.sleep(100);
	}

	public synchronized void play(AudioFile af) throws AudioFileException {

		if (!af.canRead()) {
			throw new AudioFileException("File " + af + " not available", af);
		}
		
		stop();

		try {
			player.setDataSource(af.getPath());
			// prepare is synchronous, so this call blocks until the file is ready; each failure
			// type is wrapped with the file attached.
			player.prepare();
		} catch (IllegalArgumentException e) {
			throw new AudioFileException(e, af);
		} catch (IllegalStateException e) {
			throw new AudioFileException(e, af);
		} catch (IOException e) {
			throw new AudioFileException(e, af);
		}

		player.start();
		engine.sendReply(EngineMessages.obtain(2100, 0));
	}
	
	public synchronized void release() {
		try {
			stop();
			player.release();
		} catch (Throwable x) {
			Log.w(TAG, "Error when disposing " + this, x);
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		// Returning false makes MediaPlayer also call onCompletion, so stop runs a second time.
		return false;
	}

}
