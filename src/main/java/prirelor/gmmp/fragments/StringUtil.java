/*
 * Splits a comma-separated list and trims the spaces around each entry.
 */
package prirelor.gmmp.fragments;

/**
 * Splits a comma list such as "0,1,2,3" into its trimmed entries.
 */
public class StringUtil {
    public static String[] split(String list) {
        // String.split drops trailing empty entries, so "1,2," gives two parts.
        String[] parts = list.split(",");
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
