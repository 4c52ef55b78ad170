package prirelor.gmmp.util;

import java.io.File;
import java.io.IOException;

/**
 * File path helpers. The library stores paths in canonical ("normalized") form.
 */
public class FileUtils
{
    /** The canonical file, or the absolute one when the file system can't tell. */
    public static File canonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static String canonicalPath(File file) {
        return canonicalFile(file).getPath();
    }

    public static File fileFromPath(String path) {
        return canonicalFile(new File(path));
    }

    public static String getNormalizedPath(File file) {
        return canonicalPath(file);
    }

    public static boolean hasNormalizedPath(File file) {
        return file.getPath().equals(getNormalizedPath(file));
    }

    /** Whether the file is a cue sheet, by its extension. */
    public static boolean isCueSheet(File file) {
        return FileTypeChecker.hasExtension(file.getName(), new String[]{"cue"});
    }
}
