/*
 * Checked exception Mp3Encoder throws when the LAME encoder fails to initialize or to encode.
 */
package com.miderel.libs.mp3;

public class Mp3Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Mp3Exception(String message) {
        super(message);
    }

    public Mp3Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Mp3Exception(Throwable cause) {
        super(cause);
    }
}
