/*
 * Returns true only for a non-null string with a character above U+0020 after trim: "  " gives
 * false, while a full-width space alone gives true.
 */
package cn.net.calladex.edi.util;

public class StringUtils {

    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }
}
