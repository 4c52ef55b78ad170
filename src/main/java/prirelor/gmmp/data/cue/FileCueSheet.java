/*
 * Parses a cue sheet once, in the constructor, and keeps two lists from its FILE lines. One holds
 * every audio file named, resolved against the sheet's folder. The other holds a UriSong for each
 * of those files that exists. A sheet that can't be read leaves getReferencedFiles returning null,
 * while getTracks keeps the songs added before the failure.
 */
package prirelor.gmmp.data.cue;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;

/**
 * A cue sheet read from its file. Each FILE line names an audio file beside the sheet; each file
 * that exists becomes one song.
 */
public class FileCueSheet extends CueSheet
{
    /**
     * Set only after the whole sheet has been read, so it stays null on a read error.
     */
    private ArrayList<File> referencedFiles;
    private final ArrayList<Song> tracks = new ArrayList<>();

    public FileCueSheet(Context context, File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                ArrayList<File> files = new ArrayList<>();
                String line;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.startsWith("FILE ")) {
                        int start = line.indexOf('"');
                        int end = line.lastIndexOf('"');
                        // A quoted name is taken between the first and last quote, so FILE "Disc
                        // 1.flac" WAVE gives Disc 1.flac. Without quotes the first word after FILE
                        // is used, so FILE disc.flac WAVE gives disc.flac.
                        String name = (start >= 0 && end > start) ? line.substring(start + 1, end)
                                : line.substring(5).trim().split(" ")[0];
                        File audioFile = new File(file.getParentFile(), name);

                        files.add(audioFile);

                        if (audioFile.isFile()) {
                            // The -1 id means the song has no library row, so
                            // ContextMusicSource.queryTrack looks it up by track_uri instead.
                            tracks.add(new UriSong(-1L, Uri.parse(audioFile.getAbsolutePath())));
                        }
                    }
                }
                referencedFiles = files;
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            referencedFiles = null;
        }
    }

    @Override
    public ArrayList<Song> getTracks() {
        return tracks;
    }

    @Override
    public ArrayList<File> getReferencedFiles() {
        return referencedFiles;
    }
}
