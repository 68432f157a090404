package com.miderel.libs.math;

import java.util.Comparator;

/**
 * An object that implements an predefined case-insensitive natural total
 * ordering on a collection of objects. For example:
 * <li>1 < 2 < 10 < 20
 * <li>case-insensitive
 * <li>a = A < b = B < ... < y = Y < z = Z
 */
final class CaseInsensitiveNaturalComparator implements Comparator {

    /**
     * Compare two strings according to the ordering of this comparator object
     *
     * @param str1 the first object to be compared.
     * @param str2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     */
    public int compareIgnoreCase(String str1, String str2) {
        return NaturalOrder.compareIgnoreCase(str1, str2);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        // Strings differing only in case compare as 0, so sorted sets and maps keep only one of
        // them.
        return compareIgnoreCase((String) arg0, (String) arg1);
    }
}
