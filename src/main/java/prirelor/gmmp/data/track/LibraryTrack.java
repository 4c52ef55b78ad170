/*
 * Holds a track's tags as the library stored them, fixed at construction, with the album-level
 * values grouped in Metadata. isTagged always returns true, so title and artist come from these
 * fields and not from the file name. getDuration returns the stored length without opening the
 * file. readTag still reads the file through Song and keeps the result for getTag.
 */
package prirelor.gmmp.data.track;

import android.net.Uri;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.data.model.Artist;

/**
 * A track whose tags come from the library database: the songs the service plays from the library,
 * and the editors' track for a file they can't read (a cue sheet's track, a file that is gone).
 */
public class LibraryTrack extends Track
{
    /** The tags the library keeps with the track's album. */
    public static class Metadata
    {
        private final String album;
        private final String albumArtist;
        private final Integer discNumber;
        private final String comment;

        /**
         * discNumber is a boxed Integer so that null can mean the library holds no disc number.
         */
        public Metadata(String album, String albumArtist, Integer discNumber, String comment) {
            this.album = album;
            this.albumArtist = albumArtist;
            this.discNumber = discNumber;
            this.comment = comment;
        }

        public String getAlbum() {
            return album;
        }

        public String getAlbumArtist() {
            return albumArtist;
        }

        /** Null when the library has none. */
        public Integer getDiscNumber() {
            return discNumber;
        }

        /** Null: the library keeps no comments. */
        public String getComment() {
            return comment;
        }
    }

    private final String title;
    private final String artist;
    private final String genre;
    private final int trackNo;
    private final int year;
    /**
     * Milliseconds, as getLength states.
     */
    private final int length;
    private final Metadata metadata;
    /**
     * Only readTag sets this, so it stays null until the file has been read.
     */
    private Tag tag;

    public LibraryTrack(long id, Uri uri, String title, String artist, String genre, int trackNo, int year, int length,
                        Metadata metadata) {
        super(id, uri);
        this.title = title;
        this.artist = artist;
        this.genre = genre;
        this.trackNo = trackNo;
        this.year = year;
        this.length = length;
        this.metadata = metadata;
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

    public String getGenre() {
        return genre;
    }

    public int getTrackNo() {
        return trackNo;
    }

    public int getYear() {
        return year;
    }

    /** The length in milliseconds. */
    public int getLength() {
        return length;
    }

    /** The queue's song length: the stored one. */
    @Override
    public int getDuration() {
        return length;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public String getAlbum() {
        // Reads through metadata without a null check, so a track built with null Metadata throws
        // here.
        return metadata.getAlbum();
    }

    /** The album's artist; its name is null when the library has none. */
    public Artist getAlbumArtist() {
        // Builds a new Artist on every call, so two calls never return the same object.
        return new Artist(metadata.getAlbumArtist());
    }

    /** Also keeps the tag for getTag. */
    @Override
    public Tag readTag() {
        // Overwritten even when the read fails, so a null result clears a tag an earlier read
        // kept.
        tag = super.readTag();
        return tag;
    }

    /** The tag read last by readTag, or null. */
    public Tag getTag() {
        return tag;
    }
}
