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
	// The output frame that reads shorter than a frame take bytes from; 4 when none is left.
	private final byte[] frame = new byte[4];
	private int framePos = 4;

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
		return temp[0] & 0xff;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		// A read shorter than an output frame takes its bytes from a whole frame, whose rest
		// comes first in the next read.
		if(length > 0 && (length < 4 || framePos < 4)) {
			if(framePos == 4) {
				if(read(frame, 0, 4) < 4) return -1;
				framePos = 0;
			}
			int n = Math.min(length, 4 - framePos);
			System.arraycopy(frame, framePos, b, offset, n);
			framePos += n;
			return n;
		}
		// Only whole input pairs, at most length/2 bytes, are requested, so the result, once
		// doubled, never exceeds length.
		int halfLen = length / 4 * 2;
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
		// The rest of a frame begun by a short read goes first; then whole output frames only,
		// each one input pair.
		if(framePos < 4 && byteCount > 0) {
			int n = (int) Math.min(byteCount, 4 - framePos);
			framePos += n;
			return n;
		}
		return in.skip(byteCount / 4 * 2) * 2;
	}
}
