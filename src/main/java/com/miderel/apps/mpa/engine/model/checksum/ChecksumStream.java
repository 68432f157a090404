package com.miderel.apps.mpa.engine.model.checksum;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

public final class ChecksumStream extends DataOutputStream {
	
	/**
	 * Create a new {@link ChecksumStream}.
	 * @param size the initial buffer size
	 */
	public ChecksumStream(int size) {
		super(new ByteArrayOutputStream(size));
	}

	/**
	 * Return the checksum.
	 * 
	 * @return the checksum
	 */
	public final long getChecksum() {
		// Each call runs a fresh CRC32 over every byte written since construction, so later writes
		// add to the input of later calls.
		byte[] bytes = ((ByteArrayOutputStream) out).toByteArray();
    	CRC32 crc = new CRC32();
    	crc.update(bytes);
    	return crc.getValue();
	}

}
