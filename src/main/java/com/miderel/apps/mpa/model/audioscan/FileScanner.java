/*
 * Walks the root directories for supported audio files, building each AudioFile through the
 * engine's model and collecting them in the one list that getFiles returns. run clears and refills
 * that same list and reports progress and errors to an optional listener. Whether the walk is
 * canceled, fails or completes, it ends by sorting the list and calling onScanFinished. The
 * finished flag turns true only when the walk runs to the end.
 */
package com.miderel.apps.mpa.model.audioscan;

import android.os.SystemClock;
import android.util.Log;

import com.miderel.apps.mpa.engine.Engine;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Scans the list of root directories for supported audio files
 * 
 * Breadth-first walk: roots first, then subdirectories in the order they are found.
 */
public final class FileScanner implements Runnable {

	private final static String TAG = FileScanner.class.getSimpleName();

	private final Engine engine;
	private final AudioFiles files = new AudioFiles();
	private final File[] roots;
	private final ScanListener listener;
	private boolean finished = false;
	
	public FileScanner(Engine engine, String[] rootPaths, ScanListener listener) {
		this.engine = engine;
		this.listener = listener;
		roots = new File[rootPaths.length];
		for (int i = 0; i < rootPaths.length; i++) {
			roots[i] = new File(rootPaths[i]); 
		}
	}

	public final AudioFiles getFiles() {
		return files;
	}

	/**
	 * Performs recursive scan of all files in the root directories. A directory that cannot be listed
	 * is skipped.
	 */
	@Override
	public void run() {
		try {
			//
			// Reset the state
			//
			files.clear();
			finished = false;
			//
			// RUn the scan
			//
			List<File> dirsToScan = new LinkedList<File>();
			for (File root : roots) {
				dirsToScan.add(root);
			}
			while (!dirsToScan.isEmpty()) {
				File dir = dirsToScan.remove(0);
				String[] entries = null;
				try {
					// list can throw, or return null for a path that is not a readable directory;
					// either way the directory is skipped.
					entries = dir.list();
				} catch (Throwable x) {
					Log.w(TAG, "Error getting directory list for " + dir);
					if (listener != null) listener.onDirectoryError(dir.getAbsolutePath(), x);
				}
				if (entries != null) {

					// Progress starts at 0 and is then reported after every tenth entry, so 25
					// entries give reports at 0, 10 and 20.
					if (listener != null) listener.onProgress(dir.getName(), entries.length, 0);

					// Natural String order, so uppercase names sort before lowercase ones.
					Arrays.sort(entries);

					int counter = 0;
					for (String fileName : entries) {
						
						// Cancellation is polled before each entry; the catch below returns
						// without any error report, yet finally still sorts and notifies.
						if (listener != null && listener.isScanCanceled()) {
							throw new ScanInterruptedException();
						}
						
						String newFilePath = dir.getAbsolutePath() + "/" + fileName;
						File fileOrDir = new File(newFilePath);
						if (AudioFile.isSupported(fileName)) {
							try {
								AudioFile newAudioFile = new AudioFile(engine.getEngineModel(), newFilePath);
								// A file with the same name and size as one already found is
								// skipped, even in another directory.
								if (!files.hasSimilarFile(newAudioFile)) {
									files.add(newAudioFile);
								}
								SystemClock.sleep(10);
							} catch (Throwable x) {
								Log.w(TAG, "Error processing " + fileName, x);
								if (listener != null) listener.onFileError(fileName, x);
							}

						} else if (!fileName.startsWith(".") && fileOrDir.isDirectory()) {
							dirsToScan.add(fileOrDir);
						}

						counter++;
						if (counter % 10 == 0) {
							if (listener != null) listener.onProgress(dir.getName(), entries.length, counter);
						}
					}
				} else {
					Log.w(TAG, "No files (got null) in " + dir);
				}
			}
			
			finished = true;

		} catch (@SuppressWarnings("unused") ScanInterruptedException e) {
			return;

		} catch (Throwable x) {
			Log.e(TAG, "Unhandled error: ", x);
			if (listener != null) listener.onFatalError(x);
			return;
		} finally {
			Collections.sort(files);
			if (listener != null) listener.onScanFinished();
		}
	}

}
