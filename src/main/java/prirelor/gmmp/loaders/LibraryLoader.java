package prirelor.gmmp.loaders;

import android.net.Uri;

/**
 * Loads library tracks; observers of CONTENT_URI reload when the tracks change.
 */
public class LibraryLoader
{
    public static final Uri CONTENT_URI = Uri.parse("content://prirelor.gmmp/library");
}
