package com.miderel.apps.mpa.model.streamer;

import com.miderel.libs.math.IoUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Duplicates each two-byte input unit into left and right, so every output pair needs half as many
 * input bytes.
 */
public final class MonoToStereoInputStream extends FilterInputStream {
	public MonoToStereoInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int available() throws IOException {
		return in.available() * 2;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public void close() {
		IoUtils.closeQuietly(in);
	}

	@Override
	public synchronized void mark(int readlimit) {
		throw new RuntimeException("unsupported");
	}

	@Override
	public boolean markSupported() {
		return false;
	}
	
	@Override
	public int read() throws IOException {
		byte[] temp = new byte[1];
		int r = read(temp);
		if(r < 0) return r;
		return temp[0];
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		// Only length/2 input bytes are requested, so the result, once doubled, never exceeds
		// length.
		int halfLen = length / 2;
		byte[] temp = new byte[halfLen];
		int numRead = super.read(temp, 0, halfLen);
		if(numRead > 0) {
			for(int i = 0; i < numRead; i += 2) {
				// Each input pair at i fills output bytes i*2 through i*2+3. For example, i=2
				// writes output 4 to 7.
				b[offset + i*2] = temp[i];
				b[offset + i*2 + 1] = temp[i+1];

				b[offset + i*2 + 2] = temp[i];
				b[offset + i*2 + 3] = temp[i+1];
			}
			// The count reports output bytes, twice what was read. End of stream (-1) and 0 pass
			// through unchanged.
			numRead *= 2;
		}
		return numRead;
	}

	@Override
	public synchronized void reset() {
		throw new RuntimeException("unsupported");
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return in.skip(2 * byteCount);
	}
}
