package com.miderel.apps.mpa.engine.model.checksum;

import com.miderel.libs.math.IoUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utility methods to compute checksums out of {@link ChecksumSource}s.
 */
public abstract class Checksums {

    /**
     * Compute checksum for the given {@link ChecksumSource}.
     * @param source the checksum source
     * @return the checksum
     */
	public static long computeChecksum(ChecksumSource source) {
		ChecksumStream stream = null;
		long checksum = 0;
		try {
			// 5 KB is only the starting buffer size; the byte array stream grows as the source
			// writes more.
			stream = new ChecksumStream(5 * 1024);
			try {
				source.updateHash(stream);
				checksum = stream.getChecksum();
			} catch (IOException e) {
				// Write failures reach callers as an unchecked exception, so neither method
				// declares IOException.
				throw new RuntimeException();
			}
        } finally {
            IoUtils.closeQuietly(stream);
        }
		return checksum;
	}

    /**
     * Compute checksum for the whole collection of {@link ChecksumSource}s.
     * @param sources the checksum sources
     * @return the checksum
     */
	public static long computeCombinedChecksum(Collection /*<ChecksumSource>*/ sources) {
		ChecksumStream stream = null;
		long checksum = 0;
		try {
			stream = new ChecksumStream(5 * 1024);
			// All sources go into one stream in iteration order, so the same sources in another
			// order give a different combined checksum.
			for (Iterator iter = sources.iterator(); iter.hasNext();) {
				ChecksumSource source = (ChecksumSource) iter.next();
				try {
					source.updateHash(stream);
				} catch (IOException e) {
					throw new RuntimeException();
				}
			}
	    	checksum = stream.getChecksum();
        } finally {
            IoUtils.closeQuietly(stream);
        }
		return checksum;
	}

}
