package prirelor.gmmp.data.track;

import android.net.Uri;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.data.model.Artist;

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
    private String genre;
    private Artist albumArtist;
    private int trackNumber;
    private Tag tag;

    public LibrarySong(long id, Uri uri, String title, String artist, String album, int year, int length) {
        super(id, uri);
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.length = length;
    }

    public LibrarySong(long id, Uri uri, String title, String artist, String album, int year, int length,
                       String genre, String albumArtist, int trackNumber) {
        this(id, uri, title, artist, album, year, length);
        this.genre = genre;
        this.albumArtist = new Artist(albumArtist);
        this.trackNumber = trackNumber;
    }

    @Override
    public boolean isTagged() {
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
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

    /** The same as getLength. */
    public int getDuration() {
        return length;
    }

    public String getGenre() {
        return genre;
    }

    /** The album's artist; its name is null when the library has none. */
    public Artist getAlbumArtist() {
        return albumArtist != null ? albumArtist : new Artist(null);
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    /** Also keeps the tag for getTag. */
    @Override
    public Tag readTag() {
        tag = super.readTag();
        return tag;
    }

    /** The tag read last by readTag, or null. */
    public Tag getTag() {
        return tag;
    }
}
