package prirelor.gmmp.data.art;

import android.content.Context;
import android.database.Cursor;

import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.art.path.AlbumArtPath;

import java.io.File;

/**
 * Finds the art of library albums.
 */
public class ArtFileNamer
{
    /** Image names looked for, ignoring case, in the folder of an album's tracks. */
    private static final String[] FOLDER_ART = {"folder.jpg", "cover.jpg", "albumart.jpg", "front.jpg", "folder.png", "cover.png"};

    /** The album's name as art files and searches use it: no characters a file name can't hold. */
    public static String forAlbum(String album) {
        return (album == null) ? "" : album.replaceAll("[\\\\/:*?\"<>|]", " ").trim();
    }

    /**
     * The albums.album_art value for an album: an art file it already has, else an image in the
     * folder of its tracks, else what it holds now ("EMB|" art or null). The two flags ask for
     * more than this look-up (a search elsewhere); the scanner passes neither.
     */
    public static String getArtFile(Context context, long albumId, String artist, String album, boolean search, boolean replace) {
        String stored = null;
        String trackPath = null;
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().rawQuery("SELECT albums.album_art AS album_art, tracks.track_uri AS track_uri FROM albums LEFT JOIN tracks ON tracks.album_id=albums.album_id WHERE albums.album_id=? LIMIT 1",
                    new String[]{String.valueOf(albumId)});
            if (cursor.moveToFirst()) {
                stored = cursor.getString(0);
                trackPath = cursor.getString(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.releaseInstance();
        }
        if (stored != null && !new AlbumArtPath(stored).isEmbedded() && new File(stored).exists()) {
            return stored;
        }
        if (trackPath != null) {
            File[] images = new File(trackPath.startsWith("/CUE|") ? trackPath.substring(5) : trackPath).getParentFile().listFiles();
            if (images != null) {
                for (String name : FOLDER_ART) {
                    for (File image : images) {
                        if (image.getName().equalsIgnoreCase(name)) {
                            return image.getAbsolutePath();
                        }
                    }
                }
            }
        }
        return stored;
    }
}
