/*
 * Returns the text after the last occurrence of a separator: a.b.c with . gives c, and no match
 * gives an empty string.
 */
package mobi.zalmelin.common_module.utils;

public class StringUtils {
    public static String substringAfterLast(String str, String separator) {
        String ret;
        int intDot = str.lastIndexOf(separator);
        if (intDot == -1)
            ret = "";
        else
            ret = str.substring(intDot + separator.length(), str.length());

        return ret;
    }
}
