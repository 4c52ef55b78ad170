package prirelor.gmmp.data.track;

import android.net.Uri;

/**
 * A song read from the library database, with the tags stored there.
 */
public class LibrarySong extends Song
{
    private final String title;
    private final String artist;
    private final String album;
    private final int year;
    private final int length;

    public LibrarySong(long id, Uri uri, String title, String artist, String album, int year, int length) {
        super(id, uri);
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.length = length;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getYear() {
        return year;
    }

    /** The length in milliseconds. */
    public int getLength() {
        return length;
    }
}
