package prirelor.gmmp.util;

import java.util.Locale;

/**
 * File name and tag text helpers.
 */
public class FileTypeChecker
{
    /** The text after the last dot of the name, or "" when there is none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        return dot > slash ? fileName.substring(dot + 1) : "";
    }

    /** Whether the name or path ends in one of the extensions, ignoring case. */
    public static boolean hasExtension(String fileName, String[] extensions) {
        String extension = getExtension(fileName);
        for (String candidate : extensions) {
            if (candidate.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Tag text in title case: each word starts with a capital letter. */
    public static String formatTag(String text) {
        StringBuilder formatted = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            formatted.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return formatted.toString();
    }
}
