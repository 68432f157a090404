/*
 * Checked exception for decoder failures and for WAV headers that fail validation.
 */
package com.miderel.libs.mpg;

public class DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecoderException(String message) {
        super(message);
    }

    public DecoderException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecoderException(Throwable cause) {
        super(cause);
    }
}
