/*
 * null and the empty string both count as empty, while a string of spaces does not.
 */
package net.obtalor.cleaner;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a string are not.
     */
    public static boolean areEqual(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
