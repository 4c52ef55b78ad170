/*
 * Resolves where an album's or a song's art lives: library records first, then image files beside
 * the tracks, then pictures in the tags. getArtFile reads one album row and one track path from
 * the database. findArtPath reaches that row through the current MusicSource and falls back to the
 * song's folder and tag. Both block on database and file access.
 */
package prirelor.gmmp.data.art;

import android.content.Context;
import android.database.Cursor;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.art.path.AlbumArtPath;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.Song;

import java.io.File;

/**
 * Finds the art of library albums and of the songs played.
 */
public class ArtFileNamer
{
    /** Image names looked for, ignoring case, in the folder of an album's tracks. */
    private static final String[] FOLDER_ART = {"folder.jpg", "cover.jpg", "albumart.jpg", "front.jpg", "folder.png", "cover.png"};

    /** The album's name as art files and searches use it: no characters a file name can't hold. */
    public static String forAlbum(String album) {
        // Each of \ / : * ? " < > | becomes a space and the ends are trimmed, so "AC/DC: Live"
        // gives "AC DC  Live"; null gives "".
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
            // The left join still returns an album that has no tracks, with a null track path;
            // LIMIT 1 takes any one track, whose folder stands for the whole album.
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
        // Only a plain image path whose file exists is returned as it is; an embedded value or a
        // vanished file falls through to the folder search.
        if (stored != null && !new AlbumArtPath(stored).isEmbedded() && new File(stored).exists()) {
            return stored;
        }
        if (trackPath != null) {
            String folderArt = findFolderArt(trackPath);
            if (folderArt != null) {
                return folderArt;
            }
        }
        // At this point stored holds an "EMB|" value, a path to a missing file, or null.
        return stored;
    }

    /** An image with one of the usual art names in the folder of the track, or null. */
    private static String findFolderArt(String trackPath) {
        // Tracks cut from a cue sheet held in tags carry "/CUE|" before the audio path; those five
        // characters are dropped so the real file's folder is searched.
        File folder = new File(trackPath.startsWith("/CUE|") ? trackPath.substring(5) : trackPath).getParentFile();
        // listFiles gives null when the folder is missing or unreadable, and the method then
        // returns null.
        File[] images = folder != null ? folder.listFiles() : null;
        if (images != null) {
            // Names form the outer loop, so the list order decides: a folder holding both
            // cover.jpg and folder.jpg yields folder.jpg.
            for (String name : FOLDER_ART) {
                for (File image : images) {
                    if (image.getName().equalsIgnoreCase(name)) {
                        return image.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The art of the song's album as the library stores it, else an image beside the song's file,
     * else "EMB|" and the file when its tags hold a picture; null when there is none. Blocking.
     */
    public static String findArtPath(Context context, Song song) {
        String path = null;
        MusicSource source = DataManager.getInstance().getMusicSource();
        if (source != null) {
            // With no source, no matching row or a null album_id, the library look-up is skipped.
            Cursor cursor = source.queryTrack(context, song, new String[]{"album_id"}, false);
            try {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    path = getArtFile(context, cursor.getLong(0), null, null, false, false);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (path == null) {
            // The song's string form is used as its file path, both here and below.
            path = findFolderArt(song.toString());
        }
        if (path == null) {
            Tag tag = song.readTag();
            if (tag != null && tag.hasAlbumArt()) {
                // The value names the song's own file, which AlbumArtPath strips back to a plain
                // path when the art is loaded.
                path = AlbumArtPath.EMBEDDED + song.toString();
            }
        }
        return path;
    }

    /** Fetches the album's art from the web source when automatic download is on; its path or null. */
    public static String downloadArt(Context context, Song song, String artist, String album, boolean autoDownload) {
        // With automatic download off nothing is fetched and null comes back.
        return autoDownload ? ArtworkManager.getInstance().downloadArt(context, artist, album) : null;
    }
}
