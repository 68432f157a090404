package com.miderel.apps.mpa.model.streamer;

import android.util.Log;

import com.miderel.libs.math.IoUtils;
import com.miderel.libs.mpg.AudioFormat;
import com.miderel.libs.resample.PcmSampleSink;
import com.miderel.libs.resample.PcmSampleSource;
import com.miderel.libs.resample.Resampler;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file-backed 16-bit PCM track that samples are mixed into.
 */
public final class MixTrack {

  private static final String TAG = MixTrack.class.getSimpleName();

  private static final AudioFormat formatSpec = new AudioFormat(44100, true);

  private RandomAccessFile file;
  private long lengthBytes;

  private long lengthMs;

  public MixTrack(String fileName, long trackLengthMs) throws IOException {
    lengthMs = trackLengthMs;
    lengthBytes = formatSpec.bytesForMillisLong(lengthMs);
    file = new RandomAccessFile(fileName, "rw");
    try {
      file.setLength(lengthBytes);
      fillWithZeroes();
    } catch (IOException e) {
      release();
      throw e;
    }
  }

  private void fillWithZeroes() throws IOException {
    byte [] buffer = new byte[1024];
    file.seek(0);
    int filled = 0;
    while (filled < lengthBytes) {
      long bytesLeft = lengthBytes - filled;

      if (bytesLeft > buffer.length) {
        file.write(buffer);
        filled += buffer.length;
      }
      else {
        file.write(buffer, 0, (int)bytesLeft);
        filled += (int)bytesLeft;
      }
    }
  }

  private double linearVolumeToLogarithmic(double volume) {
    return Math.pow(10, Math.log(volume));
  }

  /**
   * Mix two byte strings together.
   * @param src1 buffer with first sample data
   * @param src1Offset offset in src buffer 1 with start of mixing sample data
   * @param src1Volume volume factor of sample 1
   * @param src2 buffer with second sample data
   * @param src2Offset offset in src buffer 2 with start of mixing sample data
   * @param src2Volume volume factor of sample 2
   * @param dst destination buffer with result
   * @param dstOffset offset in result to copy result to
   */
  public static void mix(byte [] src1, int src1Offset, double src1Volume,
      byte[] src2, int src2Offset, double src2Volume, byte [] dst, int dstOffset) {
    // Assume 16bit little-endian data
    int src11 = 0x000000ff & src1[src1Offset];
    int src12 = 0x000000ff & src1[src1Offset+1];

    int src21 = 0x000000ff & src2[src2Offset];
    int src22 = 0x000000ff & src2[src2Offset+1];

    // need longs, to be able to express the intermediate products below
    long s1 = (short)(src11 + (src12 << 8));
    long s2 = (short)(src21 + (src22 << 8));

    // Apply volume
    if (src1Volume != 1.0) {
      s1 *= src1Volume;
    }
    if (src2Volume != 1.0) {
      s2 *= src2Volume;
    }

    long mixed = (s1 + s2) - (s1 * s2) / 65536;
    mixed = (mixed < Short.MIN_VALUE) ? Short.MIN_VALUE :
      ((mixed > Short.MAX_VALUE) ? Short.MAX_VALUE : mixed);

    // Cast result back to two bytes.
    int result = (int)mixed;

    dst[dstOffset+1] = (byte)(result >> 8);
    dst[dstOffset] = (byte)result;
  }

  private void mixDownStretchedHQ(byte [] srcPcm, int offsetBytes, int srcOffsetMs,
      int lengthMs, int targetMs, double volume, double stretchFactor, byte [] buffer) {
    try {
      double logVolume = linearVolumeToLogarithmic(volume);

      if (logVolume < .001) {
        return;
      }

      int bytesPerFrame = formatSpec.bytesPerFrame();
      int srcOffsetBytes = formatSpec.bytesForMillis(srcOffsetMs) + offsetBytes;
      int srcBytes = srcPcm.length - srcOffsetBytes;
      srcBytes = srcBytes / bytesPerFrame * bytesPerFrame;
      int requestedLengthBytes = formatSpec.bytesForMillis(lengthMs);
      int srcLengthBytes = Math.min(requestedLengthBytes, srcBytes);
      int srcLengthFrames = srcLengthBytes / bytesPerFrame;
      int targetOffsetBytes = formatSpec.bytesForMillis(targetMs);

      if (targetOffsetBytes < 0) {
    	  // A negative target offset is clamped to the start of the file below.
    	  Log.w(TAG, "targetOffsetBytes < 0");
      }

      // left channel
      file.seek(targetOffsetBytes >= 0 ? targetOffsetBytes : 0);
      PcmSampleSource src = new PcmSampleSource(srcPcm, srcLengthFrames, 2, srcOffsetBytes);
      PcmSampleSink dst = new PcmSampleSink(file, 2, 0, logVolume);
      Resampler.getInstance().resample(src, dst, srcLengthFrames, stretchFactor);

      // right channel
      file.seek(targetOffsetBytes >= 0 ? targetOffsetBytes : 0);
      src = new PcmSampleSource(srcPcm, srcLengthFrames, 2, srcOffsetBytes + 2);
      dst = new PcmSampleSink(file, 2, 2, logVolume);
      Resampler.getInstance().resample(src, dst, srcLengthFrames, stretchFactor);
    }
    catch (Throwable th) {
      Log.e(TAG, "Unexpected error (mixdown stretched hq)", th);
      Log.e(TAG, String.format("pcm=%s buffer=%s shi=%s file=%s fS=%s", srcPcm, buffer,
          Resampler.getInstance(), file, formatSpec));

      throw new RuntimeException("mixdown stretched hq error", th);
    }
  }

  public void flush() throws IOException {
    file.getFD().sync();
  }

  /**
   * Add <tt>srcPcm</tt> of <tt>lengthMs</tt> milliseconds, scaled with <tt>volume</tt>
   * and stretched by <tt>stretchFactor</tt>, to the current mix.
   *
   * @param srcPcm signed 44kHz 16-bit PCM data
   * @param offsetBytes offset in srcPcm in bytes
   * @param srcOffsetMs offset in srcPcm in milliseconds
   * @param lengthMs total length of data to mix
   * @param targetMs offset in file to mix to
   * @param volume volume multiplier
   * @param stretchFactor stretch rate
   * @param buffer extra buffer to work with
   */
  public void mixDown(byte [] srcPcm, int offsetBytes, int srcOffsetMs,
      int lengthMs, int targetMs, double volume, double stretchFactor, byte [] buffer)
      throws IOException {
      boolean isUnStretched = Math.abs(stretchFactor - 1.0) <= .001f;
    if (isUnStretched) {
      mixDownUnstretched(srcPcm, offsetBytes, srcOffsetMs, lengthMs, targetMs, volume, buffer);
    }
    else {
      mixDownStretchedHQ(srcPcm, offsetBytes, srcOffsetMs, lengthMs, targetMs, volume,
          stretchFactor, buffer);
    }
  }

  /**
   * Add another <tt>pcm</tt> added to the current <tt>mix</tt>
   * of <tt>length</tt> milliseconds.
   *
   * @param pcm signed 44kHz 16-bit PCM data
   * @param pcmOffsetBytes offset in pcm in bytes
   * @param sourceOffsetMs offset in pcm in milliseconds
   * @param lengthMs total length of data to mix
   * @param targetOffsetMs offset in mix to mix to
   * @param volume volume multiplier
   * @param iobuffer buffer to use when IO'ing
   */
  public void mixDownUnstretched(byte [] pcm, int pcmOffsetBytes, int sourceOffsetMs, int lengthMs,
      int targetOffsetMs, double volume, byte [] iobuffer) throws IOException {
    mixDownUnstretched(pcm, pcmOffsetBytes, sourceOffsetMs, lengthMs, targetOffsetMs, volume, iobuffer, 0);
  }

  /**
   * Add another <tt>pcm</tt> of <tt>lengthMs</tt> milliseconds, scaled with <tt>volume</tt>,
   * to the current mix.
   *
   * @param pcm signed 44kHz 16-bit PCM data
   * @param pcmOffsetBytes offset in pcm in bytes
   * @param sourceOffsetMs offset in pcm in milliseconds
   * @param lengthMs total length of data to mix
   * @param targetOffsetMs offset in mix to mix to
   * @param volume volume multiplier
   * @param iobuffer buffer to use when IO'ing
   * @param offset offset in file to mix to
   */
  public void mixDownUnstretched(byte [] pcm, int pcmOffsetBytes, int sourceOffsetMs, int lengthMs,
      int targetOffsetMs, double volume, byte [] iobuffer, int offset) throws IOException {
    double logVolume = linearVolumeToLogarithmic(volume);

    if (logVolume < .001) {
      return;
    }

    int offsetBytes = pcmOffsetBytes + formatSpec.bytesForMillis(sourceOffsetMs);
    int lengthBytes = formatSpec.bytesForMillis(lengthMs);
    long targetOffsetBytes = formatSpec.bytesForMillisLong(targetOffsetMs) + offset;

    // sanity check
    if (offsetBytes >= pcm.length) {
      return;
    }
    if (targetOffsetBytes >= MixTrack.this.lengthBytes) {
      return;
    }

    // limit...
    lengthBytes = (offsetBytes + lengthBytes > pcm.length) ? pcm.length - offsetBytes : lengthBytes;
    lengthBytes = (targetOffsetBytes + lengthBytes >= MixTrack.this.lengthBytes) ?
        (int)(MixTrack.this.lengthBytes-targetOffsetBytes) : lengthBytes;

    file.seek(targetOffsetBytes >= 0 ? targetOffsetBytes : 0);

    int totalCopied = 0;
    while (totalCopied < lengthBytes) {
      long filePos = file.getFilePointer();

      int want = Math.min(iobuffer.length, lengthBytes - totalCopied);

      int bufRead = 0;

      while (bufRead < want) {
        int read = file.read(iobuffer, bufRead, want - bufRead);

        if (read < 0) {
          throw new IOException("Unexpected EOF");
        }

        bufRead+= read;
      }

      for (int i = 0; i < want; i+=2) {
        mix(iobuffer, i, 1, pcm, offsetBytes + totalCopied + i, logVolume, iobuffer, i);
      }

      file.seek(filePos >= 0 ? filePos : 0);
      file.write(iobuffer, 0, want);

      totalCopied+= want;
    }
  }

  public void release() {
    IoUtils.closeQuietly(file);
  }

}
