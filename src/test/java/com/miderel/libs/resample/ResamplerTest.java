package com.miderel.libs.resample;

import static org.junit.Assert.assertEquals;

import com.miderel.libs.SineWav;
import com.miderel.libs.mpg.AudioFormat;

import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResamplerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private long resampledFrames(byte[] pcm, int frames, double ratio) throws Exception {
        RandomAccessFile out = new RandomAccessFile(tmp.newFile(), "rw");
        try {
            out.setLength(pcm.length * 4L);
            Resampler.getInstance().resample(new PcmSampleSource(pcm, frames, 2, 0),
                    new PcmSampleSink(out, 2, 0, 1.0), frames, ratio);
            return out.getFilePointer() / 4;
        } finally {
            out.close();
        }
    }

    @Test
    public void changesTheLengthByTheFactor() throws Exception {
        AudioFormat format = new AudioFormat(44100, true);
        byte[] pcm = SineWav.pcm(format, 500, 440);
        int frames = pcm.length / 4;
        assertEquals(frames / 2, resampledFrames(pcm, frames, 2.0), frames / 100);
        assertEquals(frames * 2, resampledFrames(pcm, frames, 0.5), frames / 100);
    }
}
