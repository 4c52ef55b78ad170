/*
 * Immutable value object for one track's name, artist, genre, track number, year and duration, all
 * set by the constructor and only read through getters. It is a different class from
 * prirelor.gmmp.data.track.LibraryTrack, which ContextMusicSource builds.
 */
package prirelor.gmmp.data.model;

/**
 * One track of a cue sheet, as the library stores it.
 */
public class LibraryTrack
{
    private final String name;
    private final String artist;
    private final String genre;
    private final int trackNumber;
    private final int year;
    private final long duration;

    public LibraryTrack(String name, String artist, String genre, int trackNumber, int year, long duration) {
        this.name = name;
        this.artist = artist;
        this.genre = genre;
        this.trackNumber = trackNumber;
        this.year = year;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getYear() {
        return year;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }
}
