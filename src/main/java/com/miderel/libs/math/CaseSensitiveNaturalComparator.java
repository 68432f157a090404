package com.miderel.libs.math;

import java.util.Comparator;

/**
 * An object that implements an predefined case-sensitive natural total
 * ordering on a collection of objects. For example:
 * <li>1 < 2 < 10 < 20
 * <li>case-sensitive
 * <li>a < b < c < d < e < f < g < h < i < j < ...
 * <li>A < B < ... < a < b < ...
 */
final class CaseSensitiveNaturalComparator implements Comparator {

    /**
     * Compare two strings according to the ordering of this comparator object
     *
     * @param str1 the first object to be compared.
     * @param str2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     */
    public int compareCaseSensitive(String str1, String str2) {
        return NaturalOrder.compareCaseSensitive(str1, str2);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        // A non-String argument throws ClassCastException, and a null throws NullPointerException
        // inside NaturalOrder.
        return compareCaseSensitive((String) arg0, (String) arg1);
    }
}
