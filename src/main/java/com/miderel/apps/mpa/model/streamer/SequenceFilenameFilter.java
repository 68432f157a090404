package com.miderel.apps.mpa.model.streamer;

import java.io.File;
import java.io.FilenameFilter;

final class SequenceFilenameFilter implements FilenameFilter {
    final Sequence sequence;

    SequenceFilenameFilter(Sequence sequence) {
        this.sequence = sequence;
    }

    public boolean accept(File dir, String filename) {
        // The trailing dash keeps id 1 from matching files of id 12.
        return filename.startsWith("seq-" + sequence.id + "-");
    }
}
