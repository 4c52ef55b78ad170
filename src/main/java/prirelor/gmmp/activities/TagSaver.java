/*
 * Base of the tag editor's save actions. onConfirm runs writeFiles, then updateLibrary inside one
 * database transaction, then notifies the library and category loaders. Subclasses supply the two
 * steps and use query, findAlbum and number to read track rows, pick albums and parse numeric
 * tags.
 */
package prirelor.gmmp.activities;

import android.database.Cursor;

import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.errors.TagWriteException;
import prirelor.gmmp.loaders.CategoryLoader;
import prirelor.gmmp.loaders.LibraryLoader;
import prirelor.gmmp.views.ConfirmDialog;

import java.util.ArrayList;

/**
 * What the tag editor's savers share: they write the tags to each file of the edited item, then
 * update the library in one transaction. A file that can't be written stops the save before the
 * library is touched; the editor has shown the error already (handleTagException).
 */
abstract class TagSaver implements ConfirmDialog.ConfirmCallback {
    final TagEditorActivity act;

    TagSaver(TagEditorActivity act) {
        this.act = act;
    }

    /** Writes the tags to the files. */
    abstract void writeFiles();

    /** Updates the library to match. */
    abstract void updateLibrary();

    @Override
    public void onConfirm() {
        // writeFiles declares no TagWriteException, so it is unchecked; any other exception passes
        // straight through onConfirm.
        try {
            writeFiles();
        } catch (TagWriteException e) {
            return;
        }
        // endTransaction always runs in finally, but the work is marked successful only if
        // updateLibrary returns normally.
        act.mediaIngest.beginTransaction();
        try {
            updateLibrary();
            act.mediaIngest.setTransactionSuccessful();
        } finally {
            act.mediaIngest.endTransaction();
        }
        // Notified only after the transaction has ended, so reloading loaders see the finished
        // rows.
        act.getContentResolver().notifyChange(LibraryLoader.CONTENT_URI, null);
        act.getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
    }

    /**
     * Prefix that selects song_id then track_uri, so query's rows hold an id and a path; callers
     * append one condition with a single placeholder.
     */
    static final String TRACKS = "SELECT song_id, track_uri FROM tracks WHERE ";

    /**
     * The rows of a library query with one parameter: an id first, then a path if any.
     */
    final ArrayList<Object[]> query(String sql, String arg) {
        ArrayList<Object[]> tracks = new ArrayList<>();
        // Each getInstance is paired with exactly one releaseInstance in finally, even when
        // reading fails.
        Cursor cursor = DatabaseHelper.getInstance(act).getReadableDatabase().rawQuery(sql,
                new String[]{arg});
        try {
            while (cursor.moveToNext()) {
                // A one-column query still gives two-slot rows, with null in the second slot.
                tracks.add(new Object[]{cursor.getLong(0),
                        (cursor.getColumnCount() > 1) ? cursor.getString(1) : null});
            }
        } finally {
            cursor.close();
            DatabaseHelper.releaseInstance();
        }
        return tracks;
    }

    /**
     * The album a track moves to when its album, album artist or year changes: the one with the
     * new values, the track's present album giving those that stay; made when there is none.
     */
    final long findAlbum(long songId, String artist, String albumArtist, String album, String year) {
        // Holds the album name, album artist and year of the track's present album; all three stay
        // null when the track has no album row.
        String[] current = new String[3];
        Cursor cursor = DatabaseHelper.getInstance(act).getReadableDatabase().rawQuery(
                "SELECT album, (SELECT artist FROM artists WHERE artist_id=(SELECT artist_id FROM albumartist_albums"
                        + " WHERE albumartist_albums.album_id=albums.album_id LIMIT 1)), album_year FROM albums"
                        + " WHERE album_id=(SELECT album_id FROM tracks WHERE song_id=?)",
                new String[]{String.valueOf(songId)});
        try {
            if (cursor.moveToFirst()) {
                current[0] = cursor.getString(0);
                current[1] = cursor.getString(1);
                current[2] = cursor.getString(2);
            }
        } finally {
            cursor.close();
            DatabaseHelper.releaseInstance();
        }
        // Each value comes from the argument when it is not null, else from the present album. For
        // example, album X with all other arguments null and present values Old, AA and 2001 gives
        // findOrInsertAlbum(X, 2001, null, AA, AA). A year that is not a number becomes 0.
        Integer albumYear = number(year != null ? year : current[2]);
        String albumArtistName = (albumArtist != null) ? albumArtist : current[1];
        return act.mediaIngest.findOrInsertAlbum((album != null) ? album : current[0],
                (albumYear == null) ? 0 : albumYear, null, (artist != null) ? artist : albumArtistName, albumArtistName);
    }

    /** The number in text, or null when there is none. */
    static Integer number(String text) {
        try {
            // Null, an empty string or text such as 3/12 all fail here and give null.
            return (text == null) ? null : Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
