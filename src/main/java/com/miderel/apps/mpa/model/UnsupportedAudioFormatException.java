package com.miderel.apps.mpa.model;

import java.io.IOException;

/**
 * {@link IOException} thrown when an audio format is not supported.
 */
public class UnsupportedAudioFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Because it is an IOException, any IOException handler also catches it.
     */
    public UnsupportedAudioFormatException(String message) {
        super(message);
    }
}
