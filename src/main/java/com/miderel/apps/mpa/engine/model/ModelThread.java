/*
 * A background HandlerThread that owns the Model. The constructor loads the project named in
 * preferences; if that fails it creates a new Model, and when no name was stored it fills slots
 * from the "default-mapping" asset. A ReentrantReadWriteLock, exposed through ModelStore, guards
 * model access. scheduleSave posts one delayed save, and dirty stays set until that save runs, so
 * calls made meanwhile merge into one save. The handler only exists once the looper is prepared.
 */
package com.miderel.apps.mpa.engine.model;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;
import com.miderel.apps.mpa.model.audioscan.AudioFile;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.libs.math.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ModelThread extends HandlerThread implements ModelStore {

	private static final String TAG = ModelThread.class.getSimpleName();

	private static final int MSG_SAVE = 1;

	private Model model;
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	private Handler handler;

	private final Object saveLock = new Object();
	/**
	 * Set when a save is posted, and cleared after the save runs even if it failed.
	 */
	private volatile boolean dirty = false;

	public ModelThread(AssetManager assets, SharedPreferences prefs) {
		super(ModelThread.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

		String initialProjectName = prefs.getString(Model.PROJECT_NAME_PREFERENCE, null);
		try {
			this.model = Model.load(initialProjectName);
		} catch (IOException e) {
			Log.w(TAG, "Failed to load model, using new (" + e + ")");
			this.model = new Model(initialProjectName);
			if (initialProjectName == null) {
				loadDefaultMapping(assets);
			}
		}
	}

	/**
	 * The asset holds colon-separated triples of pad:program:sample, e.g. "1:0:a.wav:K:0:b.wav"
	 * puts a.wav on pad index 0 of program 0 and makes b.wav the keyboard sample. Pad numbers are
	 * 1-based, and 0, negative or non-numeric pads are skipped. A parse error or an incomplete
	 * triple stops the remaining entries, but earlier ones stay assigned.
	 */
	private void loadDefaultMapping(AssetManager assets) {
		Log.i(TAG, "Setting the default mapping");
		try {
			InputStream is = assets.open("default-mapping");
			try {
				final String mapping = IoUtils.readString(is, "UTF-8");
				final String[] fields = mapping.split(":");
				for (int i = 0; i < fields.length; i += 3) {
					final String pad = fields[i];
					final int program = Integer.parseInt(fields[i + 1]);
					final String sampleName = fields[i + 2];
					if ("K".equalsIgnoreCase(pad)) {
						assignKeyboardSample(sampleName);
					} else {
						int padInt = -1;
						try {
							padInt = Integer.parseInt(pad);
						} catch (Exception e) {
							// not a pad number, entry is skipped
						}

						if (padInt > 0) {
							assignPadSample(sampleName, padInt - 1, program);
						}
					}
				}
			} finally {
				IoUtils.closeQuietly(is);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Failed to init the default mapping", t);
		}
	}

	private void assignKeyboardSample(String sampleName) {
		try {
			// Any failure here drops only this sample, and the mapping continues with the next
			// entry.
			final AudioFile af = new AudioFile(this, Engine.getRootDirectory() + "/samples/builtin/" + sampleName, true);
			final Slot slot = new Slot(this, af.getSampleName(), af);
			model.getSlotList().add(slot);
			model.setKeyboardSlotId(slot.getId());
		} catch (Throwable t) {
			// the sample is skipped if it cannot be assigned
		}
	}

	private void assignPadSample(String sampleName, int padIndex, int programIndex) {
		try {
			final AudioFile af = new AudioFile(this, Engine.getRootDirectory() + "/samples/builtin/" + sampleName, true);
			final Slot slot = new Slot(this, af.getSampleName(), af);
			model.getSlotList().add(slot);
			// A program index out of range throws and skips this sample.
			final Program program = model.getProgramSet().getPrograms().get(programIndex);
			program.assign(slot, padIndex);
		} catch (Throwable t) {
			// the sample is skipped if it cannot be assigned
		}
	}

	private void saveModel() {
		// Saving only reads the model, so the read lock blocks writers during serialization while
		// still allowing other readers. saveLock keeps a save from the handler and a saveNow from
		// another thread from writing the file at once.
		lockRead();
		try {
			synchronized (saveLock) {
				model.save();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to save model", e);
		} finally {
			// Clearing dirty in finally lets the next scheduleSave post again, even after a failed
			// save.
			dirty = false;
			unlockRead();
		}
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#scheduleSave()
	 */
	@Override
	public void scheduleSave() {
		// handler is null until onLooperPrepared; calls before then are dropped without setting
		// dirty.
		if (handler == null) {
			// handler not ready yet
		} else if (!dirty) {
			// The 5000 ms delay lets the edits made during it share a single save.
			handler.sendEmptyMessageDelayed(MSG_SAVE, 5000L);
			dirty = true;
		}
	}

	/**
	 * Runs on this thread's looper, reached through ModelHandler.
	 */
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SAVE:
			saveModel();
			break;
		default:
			Log.w(TAG, "unknown message: " + msg);
		}
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#saveNow()
	 */
	@Override
	public void saveNow() {
		// Saves on the caller's thread; a MSG_SAVE already queued still runs later.
		saveModel();
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#getModel()
	 */
	@Override
	public Model getModel() {
		return model;
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#lockWrite()
	 */
	@Override
	public void lockWrite() {
		// The lock is reentrant, and each lock must be matched by an unlock on the same thread.
		lock.writeLock().lock();
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#unlockWrite()
	 */
	@Override
	public void unlockWrite() {
		lock.writeLock().unlock();
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#lockRead()
	 */
	@Override
	public void lockRead() {
		lock.readLock().lock();
	}

	/* (non-Javadoc)
	 * @see com.miderel.apps.mpa.engine.model.ModelStore#unlockRead()
	 */
	@Override
	public void unlockRead() {
		lock.readLock().unlock();
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		// Created here so the handler is bound to this thread's looper, which exists only once the
		// thread has started.
		handler = new ModelHandler(this);
	}
}
