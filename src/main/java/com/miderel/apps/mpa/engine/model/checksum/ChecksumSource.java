package com.miderel.apps.mpa.engine.model.checksum;

import java.io.IOException;

/**
 * An object that is able to update its state into a {@link ChecksumStream}.
 */
public interface ChecksumSource {
	/**
	 * Update this source into the checksum {@link ChecksumStream}.
	 * @param stream the stream to update 
	 * @throws IOException on stream write error
	 */
	public void updateHash(ChecksumStream stream) throws IOException;
}
