/*
 * Callbacks from FileScanner; isScanCanceled is polled per entry, and onScanFinished ends every
 * run, including canceled or failed ones.
 */
package com.miderel.apps.mpa.model.audioscan;

public interface ScanListener {

	boolean isScanCanceled();

	void onScanFinished();

	void onProgress(String currentDir, int dirCount, int current);
	
	void onDirectoryError(String dir, Throwable t);

	void onFileError(String fileName, Throwable t);

	void onFatalError(Throwable t);

}
