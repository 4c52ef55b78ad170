package com.obrelor.on.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Stand-in for the lyrics app's content provider, which is another app and not here. The host
 * registers it under the authority the app queries (LyricsHelper), with the app's package marked
 * installed. It answers that query (selection args title, artist, album, path; column "_lyric")
 * from the lyrics inserted into it: insert takes "title", "artist" and "_lyric" (the app's JSON
 * reply).
 */
public class LyricsProvider extends ContentProvider {
    private final HashMap<String, String> lyrics = new HashMap<>();

    private static String key(String title, String artist) {
        return (title + "\n" + artist).toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_lyric"});
        String reply = lyrics.get(key(selectionArgs[0], selectionArgs[1]));
        if (reply != null) {
            cursor.addRow(new Object[]{reply});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        lyrics.put(key(values.getAsString("title"), values.getAsString("artist")), values.getAsString("_lyric"));
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
