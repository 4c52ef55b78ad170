/*
 * Bookmarks are read and written through SharedPreferences opened by load. Before load, or after
 * release, every lookup reports no bookmark and every write is skipped. The keys are each song's
 * string form.
 */
package prirelor.gmmp.core;

import android.content.Context;
import android.content.SharedPreferences;

import prirelor.gmmp.data.track.Song;

/**
 * Per-song resume positions (bookmarks), kept by the song's path in their own settings file. A
 * bookmarked song is the user's favourite: its position is kept up to date as it is left.
 */
public class BookmarkManager
{
    private SharedPreferences bookmarks;

    public void load(Context context) {
        bookmarks = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    public void release() {
        bookmarks = null;
    }

    /** Only songs that already have a bookmark get theirs saved. */
    public boolean shouldSaveBookmark(Context context, Song song) {
        // context is not used. The first bookmark has to come from setBookmark; saveBookmark only
        // updates bookmarks that already exist.
        return hasBookmark(song);
    }

    public void setBookmark(Song song, int ms) {
        if (bookmarks != null && song != null) {
            // apply writes to disk in the background, while the new value can be read at once.
            bookmarks.edit().putInt(song.toString(), ms).apply();
        }
    }

    public void saveBookmark(Context context, Song song, int ms) {
        if (song != null && shouldSaveBookmark(context, song)) {
            setBookmark(song, ms);
        }
    }

    /** The position saved for song, or 0. */
    public int getBookmark(Context context, Song song) {
        if (bookmarks == null || song == null) {
            return 0;
        }
        // A stored 0 reads the same as no bookmark; hasBookmark tells the two apart.
        return bookmarks.getInt(song.toString(), 0);
    }

    public boolean hasBookmark(Song song) {
        return bookmarks != null && song != null && bookmarks.contains(song.toString());
    }

    public void removeBookmark(Song song) {
        if (bookmarks != null && song != null) {
            bookmarks.edit().remove(song.toString()).apply();
        }
    }
}
