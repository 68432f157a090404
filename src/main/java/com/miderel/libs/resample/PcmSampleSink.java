/*
 * Mixes float samples into one channel of an interleaved 16-bit little-endian PCM file in place,
 * starting at the file pointer. Each call reads the bytes already there and passes them, with the
 * encoded samples and the gain, to MixTrack.mix. It then seeks back and overwrites the same
 * region, so successive calls advance through the file.
 */
package com.miderel.libs.resample;

import android.util.Log;

import com.miderel.apps.mpa.model.streamer.MixTrack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class PcmSampleSink {
	private static final String LOG_TAG = PcmSampleSink.class.getSimpleName();

	private RandomAccessFile trackOut;
	private int channels;
	private int offset;

	private byte[] bufferOut;
	private byte[] bufferIn;
	private double gain;

	public PcmSampleSink(RandomAccessFile trackOut, int channels, int offset,
			double gain) {
		super();
		this.trackOut = trackOut;
		this.channels = channels;
		this.offset = offset;
		this.gain = gain;
	}

	public void writeSamples(float[] buf, int count) throws IOException {
		int bufOutSize = count * (channels + 2);

		if (bufferOut == null || !(bufferOut.length >= bufOutSize)) {
			bufferOut = new byte[bufOutSize];
			bufferIn = new byte[bufferOut.length];
		} else {
			Arrays.fill(bufferOut, (byte) 0);
		}
		long pos = trackOut.getFilePointer();
		trackOut.read(bufferIn, 0, bufOutSize);

		for (int i = 0; i < count; i++) {
			// Frame stride is channels + 2 bytes; with 2 channels and offset 2, sample 3 sits at
			// bytes 14 and 15.
			int pos1 = ((channels + 2) * i) + offset;
			int value = (int) (buf[i] * 32767);

			if (value < -32768) {
				value = -32768;
			}
			if (value > 32767) {
				value = 32767;
			}

			bufferOut[pos1 + 1] = (byte) (value >> 8);
			bufferOut[pos1] = (byte) value;
			MixTrack.mix(bufferIn, pos1, 1, bufferOut, pos1, gain, bufferIn,
					pos1);
		}
		trackOut.seek(pos);
		// Writing stops at the file's current length; at end of file this is 0 and nothing is
		// written.
		int sizeToWrite = Math.min(bufOutSize, (int) (trackOut.length() - pos));
		if (sizeToWrite <= 0) {
			Log.w(LOG_TAG, "sizeToWrite <= 0: " + sizeToWrite);
			return;
		}
		trackOut.write(bufferIn, 0, sizeToWrite);
	}
}
