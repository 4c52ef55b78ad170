/*
 * Static string helpers: extension parsing on names or paths, title-casing tag text, reading a raw
 * resource as text, time formatting and separator splitting.
 */
package prirelor.gmmp.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * File name, tag text and raw resource helpers.
 */
public class FileTypeChecker
{
    /** The text after the last dot of the name, or "" when there is none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // An extension must follow the last slash. In "/music.d/song" the dot belongs to a folder,
        // so the result is "".
        int slash = fileName.lastIndexOf('/');
        // Examples: "b.Mp3" gives "Mp3", "name." gives "", and ".hidden" gives "hidden".
        return dot > slash ? fileName.substring(dot + 1) : "";
    }

    /** The name without the text from its last dot on; a name with no dot stays whole. */
    public static String removeExtension(String fileName) {
        String extension = getExtension(fileName);
        // Cuts the extension and its dot: "a.tar.gz" gives "a.tar" and ".hidden" gives "". "name."
        // has an empty extension and stays "name.".
        return extension.isEmpty() ? fileName : fileName.substring(0, fileName.length() - extension.length() - 1);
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
            // Only the letter after whitespace is raised and the others keep their case, so "hELLO
            // world" gives "HELLO World".
            wordStart = Character.isWhitespace(c);
        }
        return formatted.toString();
    }

    /** The whole text of a raw resource, read as UTF-8; empty when it cannot be read. */
    public static String readRawResource(Context context, int resId) {
        // try-with-resources closes the stream on every path.
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are gathered whole before decoding, so a multi-byte character split across
            // reads is still decoded intact.
            return out.toString("UTF-8");
        } catch (IOException ex) {
            Logger.logException("FileTypeChecker", ex);
            return "";
        }
    }

    /** Seconds as m:ss, or h:mm:ss from an hour up. */
    public static String formatTime(int seconds) {
        // Multiplied as a long so that large second counts do not overflow int before formatting.
        return TimeFormatter.format(seconds * 1000L);
    }

    /** Splits a separated list such as "1,3" into its parts; null or "" gives null. */
    public static String[] split(CharSequence value, String separator) {
        if (value == null || value.length() == 0) {
            return null;
        }
        // Pattern.quote makes "|" or "." split literally. String.split drops trailing empty parts,
        // so "1,3," gives [1, 3].
        return value.toString().split(Pattern.quote(separator));
    }
}
