/*
 * Reads a playlist line by line on each parse call. For every line that resolves to an existing
 * regular file it adds a UriSong with id -1, in file order. pls entries are cut down to their
 * path, other key=value and section lines are skipped, and relative paths are taken from the
 * list's folder.
 */
package prirelor.gmmp.data.playlist;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;

/**
 * Reads an m3u/m3u8 list (one path a line, # lines are comments) or a pls list (FileN=path).
 * Relative paths are taken from the list's folder; files that do not exist are left out.
 */
public class TextPlaylistParser implements PlaylistParser
{
    private final File file;
    /**
     * A name Java doesn't support makes the reader throw an IOException, so parse returns no
     * songs.
     */
    private String encoding = "UTF-8";

    public TextPlaylistParser(File file) {
        this.file = file;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public ArrayList<Song> parse() {
        ArrayList<Song> songs = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    // Example: File3=../music/a.mp3 becomes ../music/a.mp3, with the key matched
                    // whatever its case.
                    if (line.matches("(?i)file\\d+=.*")) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    } else if (line.contains("=") && !line.contains("/")) {
                        continue;
                    }

                    if (line.length() == 0 || line.startsWith("#") || line.startsWith("[")) {
                        continue;
                    }

                    File entry = new File(line);

                    if (!entry.isAbsolute()) {
                        entry = new File(file.getParentFile(), line);
                    }

                    if (entry.isFile()) {
                        songs.add(new UriSong(-1L, Uri.parse(entry.getAbsolutePath())));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // An unreadable list gives no songs.
        }

        return songs;
    }

    @Override
    public void close() {
    }
}
