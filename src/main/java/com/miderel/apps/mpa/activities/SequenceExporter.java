/*
 * Builds a WAV file on external storage by writing one header sized for the whole output, then
 * appending the sequence file's bytes once per repeat.
 */
package com.miderel.apps.mpa.activities;

import android.os.Environment;
import android.util.Log;

import com.miderel.apps.mpa.project.SequenceInfo;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.wav.WavUtils;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SequenceExporter {

    private static final String logTag = SequenceExporter.class.getSimpleName();

    /**
     * Prefixes MPA__ and turns each character other than a letter, digit or underscore into an
     * underscore, so "My beat!" becomes "MPA__My_beat_".
     */
    private static final String sanitize(String name) {
        return "MPA__" + name.replaceAll("[^a-zA-Z0-9_]", "_");
    }

    public String export(SequenceInfo sequence, int repeats) throws IOException {
        File sequenceFile = new File(sequence.getFilePath());
        if (!sequenceFile.exists()) {
            throw new IOException("File " + sequence.getFilePath() + " does not exist");
        }
        final long sequenceFileSize = sequenceFile.length();
        final AudioFormat fmt = new AudioFormat(44100, true);
        // repeats is widened to long, so 3 repeats of a 1,000,000-byte file give 3,000,000 without
        // int overflow; the header takes an int size.
        final long exportFileSizeLong = repeats * sequenceFileSize;
        if (exportFileSizeLong > Integer.MAX_VALUE) {
            throw new IOException("Sequence too long to fit an integer");
        }
        // Any existing file at this path is truncated and overwritten.
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + sanitize(sequence.getName()) + ".wav";
        Log.i(logTag, "Writing: " + path);
        File file = new File(path);
        FileOutputStream out = new FileOutputStream(file);
        int exportFileSize = (int) exportFileSizeLong;
        try {
            WavUtils.writeHeader(out, fmt, exportFileSize);
            for (int i = 0; i < repeats; i++) {
                // Each pass reopens the source, so it is copied from its start, and closes it even
                // if the copy fails.
                FileInputStream in = new FileInputStream(sequenceFile);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            Log.i(logTag, "Wrote successfully");
            return file.getAbsolutePath();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

}
