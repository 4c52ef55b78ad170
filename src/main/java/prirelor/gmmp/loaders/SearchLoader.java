/*
 * Runs three LIKE queries on the library database on a worker thread: track titles, then artist
 * names, then album names. Each is sorted by its name column. Tracks are turned into Song objects
 * through the music source, while artists and albums are kept as matching id and name lists. Every
 * start runs a fresh search.
 */
package prirelor.gmmp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.SearchResults;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.Song;

/**
 * Searches the library for the term in track titles, artist names and album names. A live search
 * (one made while typing) gives the first LIVE_LIMIT of each; otherwise all. An empty term finds
 * nothing.
 */
public class SearchLoader extends AsyncTaskLoader<SearchResults> {
    static final int LIVE_LIMIT = 10;

    private final String term;
    private final boolean live;

    public SearchLoader(Context context, String term, boolean live) {
        super(context);
        this.term = term;
        this.live = live;
    }

    @Override
    public SearchResults loadInBackground() {
        SearchResults results = new SearchResults();
        MusicSource source = DataManager.getInstance().getMusicSource();
        // A term that is blank after trimming, or a missing music source, returns empty results
        // without opening the database.
        if (term.trim().length() == 0 || source == null) {
            return results;
        }
        // The trimmed term is bound as an argument and wrapped in %, so it matches anywhere in the
        // name. Any % or _ the term contains also act as LIKE wildcards.
        String[] args = {"%" + term.trim() + "%"};
        // The limit applies to each query separately. A live search can therefore return up to 10
        // tracks, 10 artists and 10 albums, 30 rows in all.
        String limit = live ? " LIMIT " + LIVE_LIMIT : "";
        DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT song_id FROM tracks WHERE track_name LIKE ? ORDER BY track_name" + limit, args);
            try {
                while (cursor.moveToNext()) {
                    // Ids the source cannot turn into a Song are skipped, so tracks may be fewer
                    // than the matching rows.
                    Song song = source.getSong(getContext(), cursor.getLong(0));
                    if (song != null) {
                        results.tracks.add(song);
                    }
                }
            } finally {
                cursor.close();
            }
            cursor = db.rawQuery("SELECT artist_id, artist FROM artists WHERE artist LIKE ? ORDER BY artist" + limit, args);
            try {
                while (cursor.moveToNext()) {
                    // Ids and names are added in step, so the same index in both lists refers to
                    // one artist; the same holds for albums below.
                    results.artistIds.add(cursor.getLong(0));
                    results.artists.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
            cursor = db.rawQuery("SELECT album_id, album FROM albums WHERE album LIKE ? ORDER BY album" + limit, args);
            try {
                while (cursor.moveToNext()) {
                    results.albumIds.add(cursor.getLong(0));
                    results.albums.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        } finally {
            // Runs even when a query throws, so each getInstance here is matched by a release.
            DatabaseHelper.releaseInstance();
        }
        return results;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
