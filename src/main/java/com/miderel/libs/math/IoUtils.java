/*
 * Drains an input stream into a String or a file into a byte array, and closes streams without
 * letting close failures escape. Both readers close their source in a finally block through
 * closeQuietly, so the stream is consumed and closed whether reading succeeds or throws, and a
 * failed close only logs and never hides the read error.
 */
package com.miderel.libs.math;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class IoUtils {

    private static final String LOG_TAG = IoUtils.class.getSimpleName();

    private IoUtils() {
    }

    /**
     * Read the content of a stream into a string.
     *
     * @param in      source
     * @param charset charset
     * @return the string
     * @throws IOException if reading the string fails
     */
    public static String readString(InputStream in, String charset) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();

            InputStreamReader rd = new InputStreamReader(in, charset);
            char[] cbuf = new char[1024];
            while (true) {
                int read = rd.read(cbuf, 0, cbuf.length);
                // A negative count marks end of stream; until then each chunk of up to 1024 chars
                // is appended.
                if (read < 0) {
                    break;
                } else {
                    sb.append(cbuf, 0, read);
                }
            }

            return sb.toString();
        } finally {
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            // close stream
            try {
                stream.close();
            } catch (IOException e) {
                // The warning includes the stream's toString, and the exception is swallowed so
                // callers can use this in finally blocks.
                Log.w(IoUtils.LOG_TAG, "Failed to close: " + stream, e);
            }
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[10240];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (; ; ) {
                int read = fis.read(buffer);
                // Stops on any non-positive count, so a zero-length read also ends the copy.
                if (read <= 0) {
                    break;
                }

                baos.write(buffer, 0, read);
            }

            return baos.toByteArray();

        } finally {
            closeQuietly(fis);
        }

    }

}
