/*
 * Leaf node for one audio file. Its AudioFile is built in the constructor against the context's
 * model, so construction can throw UnsupportedAudioFormatException or FileNotFoundException.
 */
package com.miderel.apps.mpa.model.samplelibrary;

import com.miderel.apps.mpa.model.UnsupportedAudioFormatException;
import com.miderel.apps.mpa.model.audioscan.AudioFile;

import java.io.FileNotFoundException;

public class SampleNode extends AbstractPathNode {

    private static final long serialVersionUID = 1L;
    
    private AudioFile audioFile;

    public SampleNode(LibraryNode parent, SampleContext context, String path)
            throws UnsupportedAudioFormatException, FileNotFoundException {
        super(parent, path);
        
        this.audioFile = new AudioFile(context.getModel(), path);
    }

    
    public final AudioFile getAudioFile() {
        return audioFile;
    }
}
