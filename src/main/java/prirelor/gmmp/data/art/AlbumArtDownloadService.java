/*
 * Runs on the IntentService worker thread, one intent at a time. It first reads every album that
 * lacks art, each with one artist name, and releases the database. It then asks ArtworkManager for
 * each album and records every path found through MediaLibraryIngest.
 */
package prirelor.gmmp.data.art;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.util.Logger;

import java.util.ArrayList;

/**
 * Downloads the art of every library album that has none, through ArtworkManager's web source.
 * The intent's action is not read.
 */
public class AlbumArtDownloadService extends IntentService {

    public AlbumArtDownloadService() {
        super("AlbumArtDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String[]> names = new ArrayList<String[]>();
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        Cursor cursor = null;
        try {
            // The left joins keep albums with no artist link, whose artist comes back null; GROUP
            // BY gives one row per album, taking one artist name when an album has several.
            cursor = helper.getReadableDatabase().rawQuery("SELECT albums.album_id, albums.album, artists.artist FROM albums"
                    + " LEFT JOIN artist_albums ON artist_albums.album_id=albums.album_id"
                    + " LEFT JOIN artists ON artists.artist_id=artist_albums.artist_id"
                    + " WHERE albums.album_art IS NULL GROUP BY albums.album_id", null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                // Each pair is stored as {artist, album}, the order that downloadArt's arguments
                // take below.
                names.add(new String[]{cursor.getString(2), cursor.getString(1)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The helper reference is given back before any network work, so the database is not
            // held open during the downloads.
            DatabaseHelper.releaseInstance();
        }

        ArtworkManager artworkManager = ArtworkManager.getInstance();
        MediaLibraryIngest ingest = new MediaLibraryIngest(this);
        try {
            for (int i = 0; i < ids.size(); i++) {
                String path = artworkManager.downloadArt(this, names.get(i)[0], names.get(i)[1]);
                if (path != null) {
                    ingest.setAlbumArt(ids.get(i), path);
                }
            }
        } finally {
            // The ingest is closed even when a download throws.
            ingest.close();
        }
        // The count is of albums tried, not of images found.
        Logger.info("AlbumArtDownload", "Looked for the art of " + ids.size() + " albums");
    }
}
