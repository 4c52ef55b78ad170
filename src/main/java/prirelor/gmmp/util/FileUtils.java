/*
 * Turns files and paths into canonical form with an absolute-path fallback, maps content Uris to
 * file paths, and splits the "|"-separated folder setting.
 */
package prirelor.gmmp.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.io.IOException;

/**
 * File path helpers. The library stores paths in canonical ("normalized") form.
 */
public class FileUtils
{
    /** The canonical file, or the absolute one when the file system can't tell. */
    public static File canonicalFile(File file) {
        try {
            // Canonical form resolves "..", "." and symbolic links, so two paths to the same file
            // compare equal.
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
        // True only when the path is already canonical; a relative or linked path gives false.
        return file.getPath().equals(getNormalizedPath(file));
    }

    /** Whether the file is a cue sheet, by its extension. */
    public static boolean isCueSheet(File file) {
        return FileTypeChecker.hasExtension(file.getName(), new String[]{"cue"});
    }

    /** The file behind a content Uri (the _data column its provider gives), or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only the _data column is asked for, so the path is column 0 of the first row.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The file a path or link leads to, in canonical form; never null. */
    public static File resolve(File file) {
        return canonicalFile(file);
    }

    /** The folders of a "|"-separated list, in its order; empty parts are skipped. */
    public static ArrayList<File> parseFolders(String folders) {
        ArrayList<File> list = new ArrayList<>();
        // The pattern escapes "|", which unescaped would split between every character. "|/a||/b|"
        // gives [/a, /b].
        for (String folder : folders.split("\\|")) {
            if (folder.length() > 0) {
                list.add(new File(folder));
            }
        }
        return list;
    }
}
