/*
 * Runs the app's controller: a HandlerThread processes engine messages and runnables, and a stack
 * of EngineState objects, whose last element is the current state, decides what each message does.
 * handleEngineMessage handles engine-wide codes itself and passes the rest to the top state.
 * Replies and state data go to the handler set by setHandler, or are dropped when there is none.
 * pushState, popState and resetToRootState change the stack, call the states' lifecycle methods in
 * a fixed order and then send the new top's data; dispose stops the threads the constructor
 * started.
 */
package com.miderel.apps.mpa.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miderel.apps.mpa.engine.model.ModelStore;
import com.miderel.apps.mpa.engine.model.ModelThread;
import com.miderel.apps.mpa.engine.model.Model;
import com.miderel.apps.mpa.model.audioscan.AudioPlayer;
import com.miderel.apps.mpa.model.program.Program;
import com.miderel.apps.mpa.model.samplelibrary.SampleLibrary;
import com.miderel.apps.mpa.model.slots.Slot;
import com.miderel.apps.mpa.model.slots.SlotLoader;
import com.miderel.apps.mpa.ui.util.DisplayUtils;
import com.miderel.libs.math.IoUtils;
import com.miderel.libs.math.TextTruncator;
import com.miderel.libs.math.ThreadUtils;
import com.miderel.libs.resample.Resampler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * "Engine" is the "controller," MVC style. Model is in {@link ModelStore}.
 * 
 */
public final class Engine {

	public static class UnsupportedDeviceException extends Exception {

		private static final long serialVersionUID = 1L;

		public UnsupportedDeviceException(String message) {
			super(message);
		}

		public UnsupportedDeviceException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final String LOG_TAG = Engine.class.getSimpleName();

	public static String buildNumber;

	private final Handler engineHandler;

	private final HandlerThread engineThread;

	/**
	 * Raw list of EngineState whose last element is the current state; removeTopState and
	 * resetToRootState never remove the first, the root.
	 */
	private LinkedList stateStack = new LinkedList();

	private Handler replyHandler;

	private Context context;

	private final AudioPlayer audioPlayer;

	private ModelThread engineModel;

	private final AudioTrackPool trackPool;

	private final SlotLoader slotStore;

	private SampleLibrary sampleLibrary;

	/**
	 * Answer left by a state such as ConfirmationState and read back through getResult.
	 */
	private Object result = null;

	/**
	 * Set at the end of dispose, so a second call, for example from finalize, returns at once.
	 */
	private boolean disposed = false;

	/**
	 * Order matters. The context is set before checkDeviceRequirements, which uses it.
	 * engineHandler exists before SlotLoader, which takes it. The root state is pushed last
	 * because sendStateData needs slotStore, and on the engine thread, which makes every change of
	 * the state stack.
	 */
	public Engine(Context ctx) throws UnsupportedDeviceException {
		setContext(ctx);
		checkDeviceRequirements();
		engineModel = new ModelThread(ctx.getAssets(), PreferenceManager.getDefaultSharedPreferences(ctx));
		engineModel.start();
		engineThread = new HandlerThread("Engine", -1);
		engineThread.start();
		engineHandler = new EngineMessageHandler(this, engineThread.getLooper());
		audioPlayer = new AudioPlayer(this);
		trackPool = new AudioTrackPool();
		try {
			createDirectories();
		} catch (RuntimeException e) {
			// No engine is handed out to be disposed, so what was started above stops here.
			audioPlayer.release();
			engineThread.quit();
			engineModel.quit();
			throw e;
		}
		createSampleLibrary();
		slotStore = new SlotLoader(this, engineHandler);
		initResampler();
		// Until this runnable runs, the stack is empty and getCurrentState returns null.
		postRunnable(new Runnable() {
			public void run() {
				pushState(new PadTestState(Engine.this), false);
			}
		});
	}

	/**
	 * Reached only from message 7777 on the engine thread, so myLooper is the engine looper, and
	 * quitting it ends that thread.
	 */
	private void quitLooper() {
		Looper.myLooper().quit();
	}

	private void copyBuiltinSamples(File builtinDir) {
		long startTime = SystemClock.uptimeMillis();
		try {
			AssetManager manager = context.getAssets();
			// One IOException, from listing or from any sample, ends the loop and is only logged;
			// the samples still missing are copied on a later start, because existing files are
			// skipped.
			String[] builtinSamples = manager.list("samples");
			Log.i(LOG_TAG, "Total " + builtinSamples.length + " samples to copy");
			for (String name : builtinSamples) {
				copySample(builtinDir, name);
			}
			long endTime = SystemClock.uptimeMillis();
			Log.i(LOG_TAG, "Samples copied in " + (endTime - startTime) + "ms");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to copy built-in samples", e);
		}
	}

	private void copySample(File builtinDir, String name) throws IOException {
		File file = new File(builtinDir, name);
		if (file.exists()) {
			Log.i(LOG_TAG, "Sample '" + name + "' already exists");
			return;
		}

		Log.i(LOG_TAG, "Creating sample " + file);
		// Written under another name and renamed when whole, so a copy cut short is never taken
		// for the sample.
		File part = new File(builtinDir, name + ".part");
		InputStream in = context.getAssets().open("samples/" + name);
		FileOutputStream out = null;
		try {
			// FileOutputStream overwrites any .part left by an earlier copy that was cut short.
			out = new FileOutputStream(part);
			byte[] buffer = new byte[100 * 1024];
			int count;
			// read returns -1 at end of stream; a count of 0 writes nothing and the loop reads
			// again.
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			IoUtils.closeQuietly(out);
			IoUtils.closeQuietly(in);
		}
		if (!part.renameTo(file)) {
			throw new IOException("Failed to rename " + part);
		}
	}

	public static String getRootDirectory() {
		return Environment.getExternalStorageDirectory() + "/" + "MPA";
	}

	/**
	 * Needs at least two states. Order: onLeave and onExit on the removed state, then onReturn on
	 * the new top with that state. sendUpdate only decides whether state data is sent now.
	 */
	private void removeTopState(boolean sendUpdate) {
		if (stateStack.size() < 2) {
			throw new IllegalStateException("State stack empty");
		}
		EngineState last = getCurrentState();
		last.onLeave();
		last.onExit();
		stateStack.removeLast();
		getCurrentState().onReturn(last);
		if (sendUpdate) {
			sendStateData();
		}
	}

	/**
	 * Runs on the engine thread. Codes not listed go to the current state and are logged if it
	 * returns false; when no state exists yet, they are dropped without a log.
	 */
	final void handleEngineMessage(Message msg) {
		switch (msg.what) {
		case 1040:
			sendStateData();
			break;
		case 1070:
			handleBack();
			break;
		// 1160 and 1170 send their reply first and then still reach the state, whose return value
		// is ignored.
		case 1160:
			sendReply(EngineMessages.obtain(2120, 0));
			forwardMessage(msg);
			break;
		case 1170:
			sendReply(EngineMessages.obtain(2130, 0));
			forwardMessage(msg);
			break;
		case 1290:
			// consumed without any action
			break;
		case 1660:
			sendPadLabels();
			break;
		case 7777:
			quitLooper();
			break;
		default:
			if (getCurrentState() != null) {
				if (!getCurrentState().handleMessage(msg)) {
					logUnknownMessage(msg);
				}
			}
		}
	}

	private void forwardMessage(Message msg) {
		if (getCurrentState() != null) {
			getCurrentState().handleMessage(msg);
		}
	}

	private void logUnknownMessage(Message msg) {
		Log.d(LOG_TAG, "Unknown message: " + msg);
	}

	private void createSampleLibrary() {
		String[] paths = getSamplePaths();
		sampleLibrary = new SampleLibrary(this, paths);
	}

	private String[] getSamplePaths() {
		return new String[] { getRootDirectory() + "/samples",
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/music",
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/download" };
	}

	private void initResampler() {
		Resampler.getInstance();
	}

	/**
	 * A failure to create the root is only logged, but creating the samples directory under it
	 * then fails and throws. Built-in samples are copied before the sequences and tmp directories
	 * are made. Files left in tmp are deleted at each start; a failed delete, such as on a
	 * non-empty subdirectory, is only logged.
	 */
	private void createDirectories() {
		File root = new File(getRootDirectory());
		if (!root.isDirectory()) {
			Log.i(LOG_TAG, "Creating the root directory: " + root);
			root.mkdirs();
			if (!root.isDirectory()) {
				Log.e(LOG_TAG, "Failed to create root directory");
			}
		}

		File samples = new File(root, "samples");
		if (!samples.isDirectory()) {
			samples.mkdirs();
			if (!samples.isDirectory()) {
				throw new RuntimeException("Failed to create the directory for samples");
			}
		}

		File builtin = new File(samples, "builtin");
		if (!builtin.isDirectory()) {
			builtin.mkdirs();
			if (!builtin.isDirectory()) {
				throw new RuntimeException("Failed to create the directory for builtin samples");
			}
		}
		copyBuiltinSamples(builtin);

		File sequences = new File(getSequencesDirectory());
		if (!sequences.isDirectory()) {
			sequences.mkdirs();
			if (!sequences.isDirectory()) {
				throw new RuntimeException("Failed to create the directory for sequences");
			}
		}

		File tmp = new File(getTmpDirectory());

		if (!tmp.isDirectory()) {
			tmp.mkdirs();
			if (!tmp.isDirectory()) {
				throw new RuntimeException("Failed to create the directory for temporary files");
			}
		}

		File[] tmpFiles = tmp.listFiles();
		if (tmpFiles != null && tmpFiles.length > 0) {
			Log.w(LOG_TAG, "Some temporary files exist, cleaning up");
			for (File file : tmpFiles) {
				if (!file.delete()) {
					Log.w(LOG_TAG, "Failed to delete " + file);
				}
			}
		}

	}

	/**
	 * 7777 is queued behind messages already waiting, so those run first. The join waits at most 5
	 * s, and a thread still alive after that is only logged.
	 */
	private void stopEngineThread() {
		postEmptyMessage(7777);
		try {
			engineThread.join(5000);
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "Interrupted while waiting for engine thread to stop");
		}
		if (engineThread.isAlive()) {
			Log.w(LOG_TAG, "Engine thread still running");
		}
	}

	private int getPadLabelLength() {
		float width = DisplayUtils.getScreenWidthInches(context);
		// Screens 5 inches or wider get 18-character pad labels and smaller ones get 11; a
		// 4.7-inch screen, for example, gets 11.
		return width >= 5f ? 18 : 11;
	}

	private void handleBack() {
		// With only the root left, no state handles back; reply 2060 is sent instead.
		if (stateStack.size() > 1) {
			getCurrentState().onHardwareBack();
		} else {
			// last pop is allowed
			sendReply(EngineMessages.obtain(2060, 0));
		}
	}

	public final void checkDeviceRequirements() throws UnsupportedDeviceException {

		// need external media, some devices do not have one
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new UnsupportedDeviceException("Please mount SD card and restart the app");
		}

		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Both factors are cast to long before multiplying, so large cards do not overflow int.
		// 300 Mb is 314,572,800 bytes.
		long freeMemoryBytes = (long) fs.getAvailableBlocks() * (long) fs.getBlockSize();
		Log.i(LOG_TAG, "Free space: " + freeMemoryBytes + " bytes (" + freeMemoryBytes / (1024 * 1024)
				+ " Mb) required: 300 Mb");
		if (freeMemoryBytes < 300 * 1024 * 1024) {
			throw new UnsupportedDeviceException("The application needs some more space on your SD card to operate.\n"
					+ "Please free up at least 300 Mb on your SD card and restart the app.");
		}

		// memory class just to record it
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			int memoryClass = activityManager.getMemoryClass();
			Log.i(LOG_TAG, "Memory class: " + memoryClass);
		} else {
			Log.w(LOG_TAG, "ActivityManager not available");
		}
	}

	public void postEmptyMessage(int messageId) {
		engineHandler.sendEmptyMessage(messageId);
	}

	public synchronized void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler uiHandler) {
		this.replyHandler = uiHandler;
	}

	public void postMessage(Message message) {
		engineHandler.sendMessage(message);
	}

	/**
	 * exitAfter becomes the new state's exitOnNext, and the current state is removed if its own
	 * exitOnNext is true.
	 */
	public void pushState(EngineState state, boolean exitAfter) {
		pushStateWithExit(state, exitAfter, false);
	}

	/**
	 * The old top gets onLeave, then onExit and removal if its exitOnNext is set and
	 * keepPreviousState is false. The new state gets onEnter and then onReturn with the old top,
	 * even if that state was removed, and then its data is sent.
	 */
	public void pushStateWithExit(EngineState state, boolean exitAfter, boolean keepPreviousState) {
		if (state.getEngine() != this) {
			throw new IllegalArgumentException("Wrong engine state (engine != this) " + state);
		}
		EngineState previous = getCurrentState();
		if (previous != null) {
			previous.onLeave();
			if (!keepPreviousState && previous.isExitOnNext()) {
				previous.onExit();
				stateStack.removeLast();
			}
		}
		state.setExitOnNext(exitAfter);
		stateStack.add(state);
		state.onEnter();
		state.onReturn(previous);
		sendStateData();
	}

	public final void setResult(Object result) {
		this.result = result;
	}

	public void postRunnable(Runnable r) {
		engineHandler.post(r);
	}

	public void postRunnableAt(Runnable r, long uptimeMillis) {
		engineHandler.postAtTime(r, uptimeMillis);
	}

	/**
	 * Shuts down all the threads used by the engine. Must be called prior to leaving the application.
	 */
	public void dispose(boolean saveOnStop) {

		// Sources, the sample library, the audio player and the slot loader stop before the engine
		// thread does. The model is saved, when asked, before its thread is quit, and the
		// resampler is released last.
		if (disposed) {
			return;
		}

		stopSources();
		sampleLibrary.dispose();

		audioPlayer.release();
		slotStore.shutdown();

		stopEngineThread();

		if (saveOnStop) {
			engineModel.saveNow();
		}

		// Quits the model thread and waits at most 5 s for it.
		ThreadUtils.quitAndJoin(engineModel, 5000);

		Resampler.releaseInstance();

		disposed = true;
	}

	/**
	 * Messages sent before setHandler, or after it has been given null, are logged and dropped.
	 */
	public void sendReply(Message message) {
		if (replyHandler != null) {
			replyHandler.sendMessage(message);
		} else {
			Log.i(LOG_TAG, "Dropping message " + message + " since there is no handler");
		}
	}

	public String getTmpDirectory() {
		return getRootDirectory() + "/tmp";
	}

	public String getSequencesDirectory() {
		return getRootDirectory() + "/sequences";
	}

	EngineState getCurrentState() {
		// Returns null only while the stack is empty, which is before the root state has been
		// pushed.
		return stateStack.isEmpty() ? null : (EngineState) stateStack.getLast();
	}

	public void popState() {
		removeTopState(true);
	}

	@Override
	protected void finalize() throws Throwable {
		if (!disposed) {
			Log.w(LOG_TAG, "Engine not disposed properly");
			// Here dispose runs with false, so the model is not saved.
			dispose(false);
		}
		super.finalize();
	}

	public void resetToRootState() {
		// The intermediate removals send nothing; one update follows for the root, so the UI sees
		// only the final state.
		while (stateStack.size() > 1) {
			removeTopState(false);
		}
		sendStateData();
	}

	public void saveModelNow() {
		engineModel.saveNow();
	}

	void sendPadLabels() {
		// Pads without a slot get a 1-based placeholder, so index 0 becomes PAD 1. Named slots are
		// upper-cased and cut to the screen-dependent length, all under the model read lock.
		String[] labels = new String[Model.getTotalPads()];
		getEngineModel().lockRead();
		try {
			Program program = getEngineModel().getModel().getProgramSet().getActiveProgram();
			for (int i = 0; i < Model.getTotalPads(); i++) {
				Slot slot = program.getSlotForPad(i);
				labels[i] = slot == null ? "PAD " + (i + 1) : TextTruncator.truncate(slot.getName().toUpperCase(),
						getPadLabelLength());
			}
			sendReply(EngineMessages.obtain(2230, 0, labels));
		} finally {
			getEngineModel().unlockRead();
		}
	}

	/**
	 * Needs a current state. Each call sends a clone of its data, then 2120 while the slot loader
	 * is loading and 2130 otherwise.
	 */
	final void sendStateData() {
		sendReply(EngineMessages.obtain(2050, 0, getCurrentState().getDataClone()));
		if (slotStore.isLoading()) {
			sendReply(EngineMessages.obtain(2120, 0));
		} else {
			sendReply(EngineMessages.obtain(2130, 0));
		}
	}

	public ModelStore getEngineModel() {
		return engineModel;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public SlotLoader getSlotStore() {
		return slotStore;
	}

	public void stopSources() {
		getAudioPlayer().stop();
		getSlotStore().stopAllSamples();
	}

	public AudioTrackPool getTrackPool() {
		return trackPool;
	}

	/**
	 * After this call, getContext returns null until setContext is called again.
	 */
	public synchronized void clearContext() {
		this.context = null;
	}

	public synchronized Context getContext() {
		return context;
	}

	public final Object getResult() {
		return result;
	}

	public SampleLibrary getSampleLibrary() {
		return sampleLibrary;
	}

}
