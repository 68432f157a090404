package com.miderel.libs.math;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparison methods that respect natural order (e.g. "a10b" comes after "a9b").<br/>
 * <code>
 *     <li>compareCaseSensitive: compares strings case sensitively, with "A" coming before "a"</li>
 *     <li>compareIgnoreCase: compares strings ignoring case, treating "A" and "a" as equal</li>
 * </code>
 */
public final class NaturalOrder {

    /**
     * case sensitive comparator
     */
    private static final Comparator caseSensitiveOrder = new CaseSensitiveNaturalComparator();
    /**
     * case insensitive comparator
     */
    private static final Comparator caseInsensitiveOrder = new CaseInsensitiveNaturalComparator();

    /**
     * String comparison.  Non-number parts are compared with the default collator,
     * numbers are sorted in integer order.
     *
     * @param str1 first
     * @param str2 second
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     *         equal to, or greater than the second
     */
    public static int compareCollated(String str1, String str2) {
        return compareNatural(str1, str2, false, Collator.getInstance());
    }

    /**
     * String comparison.  Sort order is case sensitive,
     * numbers are sorted in integer order.
     *
     * @param str1 first
     * @param str2 second
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     *         equal to, or greater than the second
     */
    public static int compareCaseSensitive(String str1, String str2) {
        return compareNatural(str1, str2, true, null);
    }

    /**
     * String comparison.  Ignores case, numbers are sorted in integer order.
     *
     * @param str1 first
     * @param str2 second
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     *         equal to, or greater than the second
     */
    public static int compareIgnoreCase(String str1, String str2) {
        return compareNatural(str1, str2, false, null);
    }

    /**
     * String comparison.  Numbers are sorted in integer order.
     *
     * @param str1          first
     * @param str2          second
     * @param caseSensitive match case in non-number substrings
     * @param collator      collator to sort non-number substrings (null to compare character by character)
     * @return a negative integer, zero, or a positive integer as the first argument is less than,
     *         equal to, or greater than the second
     */
    private static int compareNatural(
            String str1,
            String str2,
            boolean caseSensitive,
            Collator collator) {
        // Both strings must be non-null, because length() is called on each.
        int index1 = 0;
        int index2 = 0;
        int len1 = str1.length();
        int len2 = str2.length();
        int result;
        int digitCount1;
        int digitCount2;
        char c1;
        char c2;
        int lastIndex1;
        int lastIndex2;

        for (;;) {
            // EQ if both strings are exhausted
            if ((index1 == len1) && (index2 == len2)) {
                result = 0;
                break;
            }
            // LT if s1 string is exhausted before s2
            else if (index1 == len1) {
                result = -1;
                break;
            }
            // GT if s2 string is exhausted before s1
            else if (index2 == len2) {
                result = 1;
                break;
            }

            c1 = str1.charAt(index1);
            c2 = str2.charAt(index2);

            // if next character from both strings is numeric,
            // they should be compared as numbers
            if (Character.isDigit(c1) && Character.isDigit(c2)) {

                // skip leading zeros, counting them
                digitCount1 = 0;
                // Leading zeros are skipped so that "007" and "7" compare by value. The count of
                // zeros breaks ties later.
                while (c1 == '0') {
                    digitCount1++;
                    if (++index1 == len1) {
                        break;
                    }

                    c1 = str1.charAt(index1);
                }

                digitCount2 = 0;
                while (c2 == '0') {
                    digitCount2++;
                    if (++index2 == len2) {
                        break;
                    }

                    c2 = str2.charAt(index2);
                }

                boolean s1Ends = (index1 == len1) || !Character.isDigit(c1);
                boolean s2Ends = (index2 == len2) || !Character.isDigit(c2);

                // both numbers consisted of zeros only, go on after them
                if (s1Ends && s2Ends) {
                    continue;
                }
                // s1 ends first --> s1 is smaller
                else if (s1Ends) {
                    return -1;
                }
                // s2 ends first --> s1 is greater
                else if (s2Ends) {
                    return 1;
                }

                // first different digit decides which number is smaller,
                // however if one number ends before the other,
                // the longer number is greater
                result = 0;
                // The first differing digit is kept in result, but a longer digit run always wins,
                // e.g. "a123" is greater than "a99" although 1 < 9.
                for (; ; ) {
                    // compare first different digit
                    if (result == 0) {
                        result = c1 - c2;
                    }

                    index1++;
                    index2++;

                    // both strings end at the same time,
                    // equal numbers are ordered by their count of leading zeros
                    if ((index1 == len1) && (index2 == len2)) {
                        // Equal numbers at the end of both strings sort by leading zero count,
                        // e.g. "x7" before "x07".
                        return result != 0 ? result : digitCount1 - digitCount2;
                    }
                    // s1 string ends first
                    else if (index1 == len1) {
                        // Equal so far and str1 is exhausted: str1 is the shorter string and sorts
                        // first, e.g. "a1" before "a1b".
                        if (result == 0) {
                            return -1;
                        }
                        if (Character.isDigit(str2.charAt(index2))) {
                            result = -1;
                        }
                        return result;
                    }
                    // s2 string ends first
                    else if (index2 == len2) {
                        if (result == 0) {
                            return 1;
                        }
                        if (Character.isDigit(str1.charAt(index1))) {
                            result = 1;
                        }
                        return result;
                    }

                    c1 = str1.charAt(index1);
                    c2 = str2.charAt(index2);

                    s1Ends = !Character.isDigit(c1);
                    s2Ends = !Character.isDigit(c2);

                    // both numbers end at this position
                    if (s1Ends && s2Ends) {
                        // result is already determined by first different digit
                        if (result != 0) {
                            return result;
                        }
                        // equal numbers, go on with the rest of the strings
                        break;
                    }
                    // s1 ends first --> s1 is smaller
                    else if (s1Ends) {
                        return -1;
                    }
                    // s2 ends first --> s1 is greater
                    else if (s2Ends) {
                        return 1;
                    }
                }
            }
            // compare normal chars
            else {
                // non-numeric part of the string
                if (collator != null) {

                    lastIndex1 = index1;
                    while (true) {
                        // The index advances before the digit test, so each run holds at least one
                        // character, even when it starts on a digit.
                        index1++;

                        if (index1 == len1 || Character.isDigit(str1.charAt(index1))) {
                            break;
                        }
                    }

                    lastIndex2 = index2;
                    while (true) {
                        index2++;

                        if (index2 == len2 || Character.isDigit(str2.charAt(index2))) {
                            break;
                        }
                    }

                    String firstNonDigit = str1.substring(lastIndex1, index1);
                    String secondNonDigit = str2.substring(lastIndex2, index2);
                    result = collator.compare(firstNonDigit, secondNonDigit);
                    // Equal runs fall through, and the outer loop goes on with the next part.
                    if (result != 0) {
                        break;
                    }
                }
                // character-by-character comparison
                else {
                    for (;;) {
                        if (c1 != c2) {
                            if (caseSensitive) {
                                // This returns the difference of the UTF-16 codes, so all capitals
                                // come before all lowercase letters, e.g. 'A' (65) before 'a'
                                // (97).
                                return c1 - c2;
                            }
                            // Letters are compared upper-cased, then lower-cased, the same two
                            // steps String.compareToIgnoreCase uses.
                            char c1u = Character.toUpperCase(c1);
                            char c2u = Character.toUpperCase(c2);
                            if (c1u != c2u) {
                                c1u = Character.toLowerCase(c1u);
                                c2u = Character.toLowerCase(c2u);
                                if (c1u != c2u) {
                                    return c1u - c2u;
                                }
                            }
                        }
                        index1++;
                        index2++;

                        if ((index1 == len1) && (index2 == len2)) {
                            break;
                        } else if (index1 == len1) {
                            return -1;
                        } else if (index2 == len2) {
                            return 1;
                        }

                        c1 = str1.charAt(index1);
                        c2 = str2.charAt(index2);

                        boolean c1num = Character.isDigit(c1);
                        boolean c2num = Character.isDigit(c2);

                        // Stop once either side reaches a digit, so the outer loop can decide
                        // whether to compare numbers.
                        if (c1num || c2num) {
                            break;
                        }
                    }
                }
            }
        }

        // Reached only after both strings ended together or the collator found a difference.
        return result;
    }
}
