/*
 * Opens an audio file through native code and returns ranges of it as 16-bit PCM bytes. The
 * constructor keeps six stream values reported by the native open. readBytes turns its millisecond
 * arguments into frames with the AudioFormat built from the sample rate and channel count, seeks,
 * and collects samples until the native reader reports the end or the requested frames are read.
 * The native handle stays open until release.
 */
package com.miderel.libs.sndfile;

import android.util.Log;

import com.miderel.libs.mpg.AudioFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SndFile {
	private static final String LOG_TAG = SndFile.class.getSimpleName();

	static {
		System.loadLibrary("mpg123");
	}

	private static native int open(String path, long[] sfinfo);

	private static native int readShort(int handle, short[] buf, int maxShorts);

	private static native int seek(int handle, long offset);

	private static native void close(int handle);

	private int handle;
	final private String path;
	final private long totalSamples;
	final private int sampleRate;
	final private int channels;
	final private int format;
	final private int sections;
	final private boolean seekable;

	public SndFile(String path) {
		long[] info = new long[6];
		this.handle = open(path, info);
		// A zero handle means the open failed; the exception is thrown before any field is set.
		if (handle == 0) {
			Log.e(LOG_TAG, "Failed to open " + path);
			throw new SndFileException(this);
		}

		this.path = path;
		this.totalSamples = info[0];
		this.sampleRate = (int) info[1];
		this.channels = (int) info[2];
		this.format = (int) info[3];
		this.sections = (int) info[4];
		this.seekable = info[5] != 0;
	}

	public final void release() {
		close(handle);
		handle = 0;
	}

	public final byte[] readBytes(int offset, int length) {
		if (offset < 0) {
			offset = 0;
		}
		if (length < 0) {
			length = 0;
		}
		AudioFormat streamFormat = getAudioFormat();
		long startFrame = streamFormat
				.bytesForMillisLong(offset)
				/ streamFormat.bytesPerFrame();
		long lengthFrames = streamFormat.bytesForMillisLong(length)
				/ streamFormat.bytesPerFrame();
		int status = seek(handle, startFrame);
		// If seeking to the start frame fails, reading starts from the beginning instead.
		if (status < 0) {
			seek(handle, 0);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		boolean done = false;
		long framesRead = 0;
		short[] buf = new short[10240];
		while (!done) {
			try {
				int num = readShort(handle, buf, buf.length);
				if (num == 0) {
					done = true;
				} else if (num < 0) {
					throw new SndFileException(this);
				} else {
					int shortsRead = 0;
					for (int i = 0; i < num; i++) {
						dos.writeShort(swapBytes(buf[i]));
						// A length of 0 frames reads to the end of the stream; otherwise a frame
						// is counted each time a full set of channel samples has been written.
						if (lengthFrames > 0) {
							shortsRead++;
							if (shortsRead % channels == 0) {
								framesRead++;
								if (framesRead >= lengthFrames) {
									done = true;
									break;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(
						"Unexpected for byte array", e);
			}
		}

		return baos.toByteArray();
	}

	public final AudioFormat getAudioFormat() {
		// The stereo flag is passed only for exactly 2 channels.
		return new AudioFormat(sampleRate, channels == 2);
	}

	/**
	 * Swapping before DataOutputStream's big-endian write stores little-endian bytes: 0x1234
	 * becomes 0x3412 and is written as 0x34 0x12.
	 */
	private static short swapBytes(short value) {
		int b1 = value & 0xff;
		int b2 = (value >> 8) & 0xff;

		return (short) (b1 << 8 | b2 << 0);
	}

	public static final class SndFileException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		final SndFile sndFile;

		public SndFileException(SndFile sndFile) {
			super();
			this.sndFile = sndFile;
		}
	}

	public final long getDuration() {
		// totalSamples is multiplied by bytes per frame, so it counts frames.
		return getAudioFormat().millisForBytesLong(
				totalSamples * getAudioFormat().bytesPerFrame());
	}

	@Override
	public String toString() {
		return String
				.format("[path=%s totalSamples=%d sampleRate=%d channels=%d format=%08x sections=%d seekable=%s]",
						path, totalSamples, sampleRate, channels, format,
						sections, seekable);
	}
}
