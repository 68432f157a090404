/*
 * Reads one channel of interleaved 16-bit little-endian PCM from a byte array as floats, keeping a
 * position so each read continues where the last stopped; len counts samples of that channel.
 */
package com.miderel.libs.resample;

public final class PcmSampleSource {
	private final int sampleSize;
	private final byte[] data;
	private final int end;
	private int position;
	private final int channels;
	private final int offset;

	public PcmSampleSource(byte[] data, int len, int channels, int offset) {
		this.sampleSize = 2;
		this.data = data;
		end = len;
		this.channels = channels;
		this.offset = offset;
		this.position = 0;
	}

	private float readSample(int i) {
		int iInput = (i * (channels + sampleSize)) + offset;
		// Bytes 0x00 0x80 give -32768, so -32768/32767 falls just below -1 and is clamped to -1.
		short sample = (short) ((data[iInput++] & 0xFF) + ((data[iInput] & 0xFF) << 8));

		float value = sample / 32767f;
		if (value < -1) {
			value = -1;
		} else if (value > 1) {
			value = 1;
		}
		return value;
	}

	public int remaining() {
		return end - position;
	}

	public int read(float[] buf, int offset, int count) {
		int actual = Math.min(count, remaining());
		for (int i = 0; i < actual; i++) {
			buf[i + offset] = readSample(position + i);
		}
		position += actual;
		return actual;
	}

	public boolean isExhausted() {
		return !(remaining() > 0);
	}
}
