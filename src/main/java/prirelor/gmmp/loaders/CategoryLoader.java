package prirelor.gmmp.loaders;

import android.net.Uri;

/**
 * Loads library categories (albums, artists, genres, playlists); observers of CONTENT_URI reload
 * when they change.
 */
public class CategoryLoader
{
    public static final Uri CONTENT_URI = Uri.parse("content://prirelor.gmmp/category");
}
