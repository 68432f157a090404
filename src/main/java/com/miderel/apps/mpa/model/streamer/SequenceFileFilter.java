/*
 * Accepts names starting with "seq-", the sequence id and a dash; the dash keeps id 1 from
 * matching "seq-12-".
 */
package com.miderel.apps.mpa.model.streamer;

import java.io.File;
import java.io.FilenameFilter;

final class SequenceFileFilter implements FilenameFilter {
	final Sequence sequence;
	
	SequenceFileFilter(Sequence sequence) {
		this.sequence = sequence;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("seq-" + sequence.id + "-");
	}
}
