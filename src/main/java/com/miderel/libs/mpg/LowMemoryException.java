/*
 * Checked exception that Decoder.decodeSegment throws when the Java heap cannot hold the requested
 * PCM buffer.
 */
package com.miderel.libs.mpg;

public class LowMemoryException extends Exception {
   private static final long serialVersionUID = 1L;
   
   public LowMemoryException() {
      super();
   }

    public LowMemoryException(String message) {
        super(message);
    }

    public LowMemoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public LowMemoryException(Throwable cause) {
        super(cause);
    }
}
