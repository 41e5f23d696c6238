/*
 * Natural-order comparison that walks both strings in step. Runs of digits are compared as whole
 * numbers, and other characters are compared one at a time, ignoring case.
 */
package com.ixvara.mementofx.utils;

import java.util.Comparator;

/**
 * Compares text so that digit runs compare by number: "file2" sorts before "file10". Letters
 * compare case-insensitively; nulls sort first.
 */
public class AlphanumComparator implements Comparator<String> {
    public static final AlphanumComparator instance = new AlphanumComparator();

    @Override
    public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int e1 = digitsEnd(s1, i), e2 = digitsEnd(s2, j);
                // Leading zeros are dropped but one digit is kept, so "007" and "7" compare equal
                // and "000" becomes "0". Comparing length first and then text avoids parsing, so
                // digit runs of any length cannot overflow.
                String n1 = s1.substring(i, e1).replaceFirst("^0+(?=.)", "");
                String n2 = s2.substring(j, e2).replaceFirst("^0+(?=.)", "");
                int c = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
                if (c != 0) {
                    return c;
                }
                i = e1;
                j = e2;
            } else {
                int c = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (c != 0) {
                    return c;
                }
                i++;
                j++;
            }
        }
        // Once one string runs out, the string with more left sorts after, so "file" comes before
        // "file2".
        return Integer.compare(s1.length() - i, s2.length() - j);
    }

    private static int digitsEnd(String s, int from) {
        while (from < s.length() && Character.isDigit(s.charAt(from))) {
            from++;
        }
        return from;
    }
}
