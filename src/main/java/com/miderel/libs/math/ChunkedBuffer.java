package com.miderel.libs.math;

import android.os.SystemClock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A byte array that is split into smaller arrays ("chunks")
 */
public final class ChunkedBuffer {

  private final int totalSize;

  private final int chunkSize;

  private final int chunkCount;

  private final byte[][] chunks;

  /**
   * Construct a new chunked buffer.
   *
   * @param totalSize total size of the buffer
   * @param chunkSize maximum size of one chunk
   */
  public ChunkedBuffer(int totalSize, int chunkSize) {
    if (totalSize <= 0) {
      throw new IllegalArgumentException("totalSize is <= 0: " + totalSize);
    }

    // At least one full-sized chunk must fit, so the buffer is never smaller than one chunk.
    if (totalSize < chunkSize) {
      throw new IllegalArgumentException("totalSize " + totalSize + " is < chunkSize " + chunkSize);
    }

    // store total size and total chunks
    this.totalSize = totalSize;
    this.chunkSize = chunkSize;
    // Rounds up so the last chunk takes any remainder, e.g. totalSize 10 with chunkSize 4 gives 3
    // chunks.
    this.chunkCount = (int) Math.ceil((double) totalSize / chunkSize);

    // split into chunks
    chunks = new byte[chunkCount][];

    int remaining = totalSize;
    int chunk = 0;
    // Every chunk gets chunkSize bytes except the last, which gets what is left, e.g. 4, 4 and 2
    // bytes.
    while (remaining > 0) {
      int curSize = Math.min(remaining, chunkSize);
      remaining = remaining - curSize;

      chunks[chunk] = new byte[curSize];
      chunk++;
    }
  }

  /**
   * Special constructor, makes no copies
   */
  private ChunkedBuffer(byte[] data) {
    // The given array becomes the only chunk, so writes through getChunk change the caller's
    // array, and the reverse.
    totalSize = data.length;
    chunkSize = data.length;
    chunkCount = 1;

    chunks = new byte[chunkCount][];
    chunks[0] = data;
  }

  /**
   * Create a chunked buffer that reuses the specified byte array.
   * 
   * @param data data
   * @return a chunked buffer that uses data as its single chunk
   */
  public static ChunkedBuffer wrap(byte[] data) {
    return new ChunkedBuffer(data);
  }

  /**
   * Returns the total size of this chunked buffer.
   */
  public int getTotalSize() {
    return totalSize;
  }

  /**
   * Read the buffer from a random access file.
   *
   * @param raf data source
   * @param chunkDelay optional delay in milliseconds between chunks
   * @return the amount of bytes read
   * @throws IOException if reading the data failed
   */
  public int readFromFile(RandomAccessFile raf, int chunkDelay) throws IOException {

    boolean eofReached = false;
    int totalRead = 0;
    int curChunk = 0;
    int offset = 0;

    while (!eofReached) {
      byte[] data = getChunk(curChunk);
      // A read may return fewer bytes than asked for, so the next read resumes at offset within
      // the same chunk.
      int bytesRead = raf.read(data, offset, data.length - offset);

      // EOF ends reading with the buffer partly filled; the return value below totalSize is the
      // only sign of this.
      if (bytesRead < 0) {
        eofReached = true;
      } else {
        totalRead += bytesRead;
        offset += bytesRead;

        // if this chunk was full, advance to the next one
        if (offset >= data.length) {
          // go to the next chunk
          curChunk++;

          // if the buffer is full, stop reading
          if (curChunk >= chunkCount) {
            eofReached = true;
            offset = 0;
          }

          // otherwise, move to the next chunk, with an optional delay
          else {
            // The delay runs only between chunks, never after the last one. A negative value skips
            // it, and 0 still calls sleep.
            if (chunkDelay >= 0) {
              SystemClock.sleep(chunkDelay);
            }
            offset = 0;
          }
        }
      }
    }

    return totalRead;
  }

  /**
   * Fill this buffer from an input stream.
   * 
   * @param in the stream to read data from
   * @throws IOException if reading the data failed
   * @throws EOFException if not enough data could be read
   */
  public void readFromStream(InputStream in) throws IOException {
    for (int chunk = 0; chunk < getChunkCount(); chunk++) {

      // Each chunk must be filled completely. Short reads loop, and EOF throws, leaving the
      // earlier chunks filled.
      int remaining = getChunk(chunk).length;
      int offset = 0;
      boolean chunkFull = false;

      while (!chunkFull) {

        int read = in.read(getChunk(chunk), offset, remaining - offset);
        if (read >= 0) {

          offset += read;

          if (offset >= remaining) {
            chunkFull = true;
          }

        } else {
          throw new EOFException("unexpected EOF");
        }

      }
    }
  }

  /**
   * Writes this buffer to an output stream.
   * 
   * @param out the stream to write the data to.
   * @throws IOException if writing fails
   */
  public void writeTo(OutputStream out) throws IOException {
    for (byte[] chunk : chunks) {
      out.write(chunk, 0, chunk.length);
    }
  }

  /**
   * Access a chunk of data.
   *
   * @param chunk the chunk index
   * @return the requested chunk
   * @throws ArrayIndexOutOfBoundsException if chunk is out of range
   */
  public byte[] getChunk(int chunk) {
    // Returns the buffer's own array, so writes to it change this buffer.
    return chunks[chunk];
  }

  public int getChunkCount() {
    return chunkCount;
  }

  @Override
  public String toString() {
    return String.format("%s[totalSize=%d chunkSize=%d totalChunks=%d]",
        getClass().getSimpleName(), totalSize, chunkSize, chunkCount);
  }
}
