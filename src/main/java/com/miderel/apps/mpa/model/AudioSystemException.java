/*
 * Checked exception for failures reported by the platform audio system, such as a negative result
 * from AudioTrack.write.
 */
package com.miderel.apps.mpa.model;

public class AudioSystemException extends Exception {
    
    private static final long serialVersionUID = 1L;

    public AudioSystemException() {
        super();
    }

    public AudioSystemException(String message) {
        super(message);
    }

    public AudioSystemException(String message, Throwable t) {
        super(message, t);
    }

    public AudioSystemException(Throwable cause) {
        super(cause);
    }
}
