/*
 * Drives a native resampler handle, created with rolloff 0.01 and cutoff 10.0, from a
 * PcmSampleSource into a PcmSampleSink. A shared instance is built when the class loads, right
 * after the native library, and getInstance rebuilds it after releaseInstance destroys it.
 * resample reads input in blocks of up to 22050 samples, feeds each block to the native call until
 * it is all consumed, and writes each call's output.
 */
package com.miderel.libs.resample;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class Resampler {
	private static final String LOG_TAG = Resampler.class.getSimpleName();

	private static Resampler instance;
	static {
		System.loadLibrary("mpg123");
		instance = new Resampler(false);
	}

	public static synchronized Resampler getInstance() {
		if (instance == null) {
			Log.w(LOG_TAG, "*** shi == null");
			instance = new Resampler(false);
		}
		return instance;
	}
	
	public static void releaseInstance() {
		if (instance != null) {
			try {
				instance.destroyHandle();				
			} finally {
				instance = null;
			}
		}
	}

	private static native int nativeCreateHandle(boolean useHighQuality,
			double rolloff, double cutoff);

	private static native int nativeResample(int handle, double factor,
			float[] samplesIn, int sampleOffset, int count, boolean endOfInput,
			int[] navail, float[] samplesOut, int sampleCount);

	private static native int nativeDestroyHandle(int handle);

	private final boolean useHighQuality;

	private final double rolloff;

	private final double cutoff;

	private final int handle;

	public Resampler(boolean useHighQuality) {
		this.useHighQuality = useHighQuality;
		this.rolloff = 0.01;
		this.cutoff = 10.0;
		handle = nativeCreateHandle(useHighQuality, rolloff, cutoff);
		if (handle <= 0) {
			throw new RuntimeException(
					"Failed to create a native resample instance (" + handle
							+ ")");
		}
	}

	public void resample(PcmSampleSource in, PcmSampleSink out, int totalIn,
			double ratio) throws IOException {
		// The native call gets the reciprocal of ratio; ratio 2.0 gives factor 0.5.
		double factor = 1.0 / ratio;
		float[] bufIn = new float[22050];
		float[] bufOut = new float[22050];
		int totalOut = 0;
		int consumed = 0;
		int[] navail = new int[1];
		boolean eof = false;
		while (totalOut < totalIn) {
			Arrays.fill(bufIn, 0);
			Arrays.fill(bufOut, 0);
			int read = in.read(bufIn, 0, bufIn.length);
			eof = in.isExhausted();
			// Counts input samples read, not output; the loop ends once totalIn samples have been
			// read.
			totalOut += read;
			int bufInPos = 0;
			while (read > 0) {
				// status is the number of output samples, negative on error, and navail[0] is the
				// input consumed; reading 22050 with 20000 consumed leaves 2050, starting at index
				// 20000.
				int status = nativeResample(handle, factor, bufIn, bufInPos,
						read, eof, navail, bufOut, bufOut.length);
				if (status < 0) {
					throw new RuntimeException("native resample error: "
							+ status);
				}
				out.writeSamples(bufOut, status);
				consumed = navail[0];
				read -= consumed;
				bufInPos += consumed;
			}
		}
	}

	public final void destroyHandle() {
		try {
			nativeDestroyHandle(handle);			
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Failed to gracefully destroy the Resampler", e);
		}
	}
}
