/*
 * Every playlist file gets a TextPlaylistParser, whatever its extension, and that parser tells m3u
 * and pls lines apart itself.
 */
package prirelor.gmmp.data.playlist;

import android.content.Context;

import java.io.File;

/**
 * Gives the parser for a playlist file.
 */
public class PlaylistParserFactory
{
    public static PlaylistParser create(Context context, File file) {
        return new TextPlaylistParser(file);
    }
}
