/*
 * Checks AudioFormat's conversions both ways at 60 s of 44100 Hz stereo: 10584000 bytes is 176400
 * per second, and 10584000 × 1000 lies past the int range, so a conversion that overflows int
 * arithmetic would fail here.
 */
package com.miderel.libs.mpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioFormatTest {
    @Test
    public void convertsLongDurationsWithoutOverflow() {
        AudioFormat format = new AudioFormat(44100, true);
        assertEquals(10584000, format.bytesForMillis(60000));
        assertEquals(60000, format.millisForBytes(10584000));
    }
}
