/*
 * Stand-in for the LAME JNI binding used by com.miderel.libs.mp3.Mp3Encoder: only the four static
 * calls it makes, handing on to the pure-Java LAME port de.sciss:jump3r (its low-level encoder).
 */
package net.sourceforge.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public final class Lame {
    private static de.sciss.jump3r.mp3.Lame lame;
    private static LameGlobalFlags gfp;

    private Lame() {
    }

    public static synchronized int initializeEncoder(int sampleRate, int numChannels) {
        lame = new de.sciss.jump3r.mp3.Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        gfp = lame.lame_init();
        if (gfp == null) {
            return -1;
        }
        gfp.num_channels = numChannels;
        gfp.in_samplerate = sampleRate;
        id3.id3tag_init(gfp);
        gfp.write_id3tag_automatic = false;
        return lame.lame_init_params(gfp);
    }

    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf,
            int mp3bufSize) {
        int[] l = new int[samples];
        int[] r = new int[samples];
        for (int i = 0; i < samples; i++) {
            l[i] = left[i] << 16;
            r[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(gfp, l, r, samples, mp3buf, 0, mp3bufSize);
    }

    public static synchronized int flushEncoder(byte[] mp3buf, int mp3bufSize) {
        return lame.lame_encode_flush(gfp, mp3buf, 0, mp3bufSize);
    }

    public static synchronized int closeEncoder() {
        if (gfp == null) {
            return -1;
        }
        int result = lame.lame_close(gfp);
        gfp = null;
        lame = null;
        return result;
    }
}
