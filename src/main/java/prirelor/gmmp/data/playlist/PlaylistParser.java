/*
 * Reader contract for playlist files: setEncoding before parse, then close; PlaylistParserFactory
 * hands out TextPlaylistParser.
 */
package prirelor.gmmp.data.playlist;

import java.util.ArrayList;

import prirelor.gmmp.data.track.Song;

/**
 * Reads the songs of a playlist file.
 */
public interface PlaylistParser
{
    void setEncoding(String encoding);

    /** The songs in the list's order; empty, never null, when none could be read. */
    ArrayList<Song> parse();

    void close();
}
