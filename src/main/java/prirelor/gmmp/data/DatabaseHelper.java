/*
 * Opens the library database from a fixed schema and shares one helper across the app. Every
 * getInstance must be paired with exactly one releaseInstance, usually in a finally block;
 * otherwise the database either stays open or closes under another user. Tables are created on
 * first open by running SCHEMA in order.
 */
package prirelor.gmmp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The media library database, shared by counted references: each getInstance takes one, each
 * releaseInstance gives one back, and the last one closes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "library.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;
    private static int references;

    /**
     * onCreate runs these statements in this order; the index on tracks.track_uri serves look-ups
     * of a song by its path.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE tracks (song_id INTEGER PRIMARY KEY AUTOINCREMENT, track_name TEXT, album_id INTEGER, genre_id INTEGER, track_no INTEGER, track_year INTEGER, track_duration INTEGER, track_uri TEXT, disc_no INTEGER, track_date_added INTEGER, playcount INTEGER DEFAULT 0, song_rating INTEGER DEFAULT 0, track_last_played INTEGER DEFAULT 0)",
            "CREATE INDEX tracks_uri ON tracks (track_uri)",
            "CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_year INTEGER, album_art TEXT)",
            "CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT)",
            "CREATE TABLE genres (genre_id INTEGER PRIMARY KEY AUTOINCREMENT, genre TEXT)",
            "CREATE TABLE artist_tracks (artist_id INTEGER, song_id INTEGER)",
            // The two link tables keep exactly these two columns: they are copied back with SELECT *.
            "CREATE TABLE artist_albums (artist_id INTEGER, album_id INTEGER)",
            "CREATE TABLE albumartist_albums (artist_id INTEGER, album_id INTEGER)",
            "CREATE TABLE song_tags (song_id INTEGER, tag TEXT)",
            "CREATE TABLE artist_tags (artist_id INTEGER, tag TEXT)",
            "CREATE TABLE playlist_table (playlist_id INTEGER, playlist_track_id INTEGER)",
            // A playlist file found again by a later scan keeps its first row.
            "CREATE TABLE playlist_file_table (playlist_file_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_file_uri TEXT UNIQUE ON CONFLICT IGNORE, playlist_file_display_name TEXT)"
    };

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so the shared helper never
            // holds on to a short-lived activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        // Each call counts one reference even when the helper already existed, so two calls
        // followed by one release leave it open.
        references++;
        return instance;
    }

    public static synchronized void releaseInstance() {
        // With no reference outstanding a release does nothing, so an extra release can never push
        // the count below zero.
        if (references > 0 && --references == 0) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file is new, so a statement added here never reaches an
        // install that already exists at version 1.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
