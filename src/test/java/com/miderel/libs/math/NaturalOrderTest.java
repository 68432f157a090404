/*
 * Sorts file-like names with the case-sensitive and case-insensitive natural comparators and
 * checks numeric runs, case and leading-zero ties. It also calls NaturalOrder.compareCollated
 * directly and checks that IoUtils.readString decodes bytes in the charset it is given.
 */
package com.miderel.libs.math;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaturalOrderTest {

    @SuppressWarnings("unchecked")
    private static List<String> sorted(java.util.Comparator comparator, String... names) {
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        Collections.sort(list, comparator);
        return list;
    }

    @Test
    public void caseSensitiveOrderSortsNumbersByValueAndUpperCaseFirst() {
        // Numbers compare by value, so 2 sorts before 10 and 9 before 010. Every upper-case "Kick"
        // sorts before every lower-case name.
        assertEquals(Arrays.asList("Kick 2.wav", "Kick 10.wav", "kick 1.wav", "snare 9.wav", "snare 010.wav"),
                sorted(new CaseSensitiveNaturalComparator(),
                        "snare 010.wav", "kick 1.wav", "Kick 10.wav", "snare 9.wav", "Kick 2.wav"));
    }

    @Test
    public void caseInsensitiveOrderIgnoresCaseAndLeadingZerosBreakTies() {
        // x7 and x07 have equal value, and the tie puts the version without the leading zero
        // first.
        assertEquals(Arrays.asList("hat1", "Hat2", "hat10", "x7", "x07"),
                sorted(new CaseInsensitiveNaturalComparator(), "x07", "hat10", "Hat2", "x7", "hat1"));
        assertEquals(0, new CaseInsensitiveNaturalComparator().compare("Loop 3", "loop 3"));
        // Compared by value, 9 is less than 10, although the character '9' sorts after '1'.
        assertEquals(true, NaturalOrder.compareCollated("a9b", "a10b") < 0);
    }

    @Test
    public void readStringDecodesInTheGivenCharset() throws Exception {
        // In ISO-8859-1 the single byte 0xe9 is é, so four bytes give four characters.
        assertEquals("caf\u00e9", IoUtils.readString(new ByteArrayInputStream(new byte[] {'c', 'a', 'f', (byte) 0xe9}),
                "ISO-8859-1"));
    }
}
