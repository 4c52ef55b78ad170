package prirelor.gmmp.util;

import java.util.regex.Pattern;

public class FileTypeChecker {

    /**
     * Splits a separated list such as "1,3" into its parts; null or "" gives null.
     */
    public static String[] split(CharSequence value, String separator) {
        if (value == null || value.length() == 0) {
            return null;
        }
        return value.toString().split(Pattern.quote(separator));
    }
}
