/*
 * Lists the song's folder through an AudioFileFilter, sorts it with FileSorter's comparator, finds
 * the song, and plays its neighbour at once as a UriSong. Nothing happens when the folder cannot
 * be listed, or when the song is first and previous is set, or last and next is asked for.
 */
package prirelor.gmmp.core;

import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;

/**
 * Plays the audio file after song's file in its folder, or the one before it.
 */
public class AdjacentFileTask implements Runnable
{
    private final MusicService service;
    private final Song song;
    private final boolean previous;

    public AdjacentFileTask(MusicService service, Song song, boolean previous) {
        this.service = service;
        this.song = song;
        this.previous = previous;
    }

    @Override
    public void run() {
        // The song's toString is taken as its file path.
        File file = new File(song.toString());
        File folder = file.getParentFile();
        File[] files = folder != null ? folder.listFiles(new AudioFileFilter(true, false, false)) : null;

        if (files == null) {
            return;
        }
        Arrays.sort(files, FileSorter.getComparator());
        FileSorter.release();

        // When the song's file is not in the listing, indexOf gives -1: next then plays the first
        // file of the folder, and previous gives -2, so nothing plays.
        int index = Arrays.asList(files).indexOf(file) + (previous ? -1 : 1);

        if (index >= 0 && index < files.length && !files[index].equals(file)) {
            // The neighbour is played with id -1 and a Uri parsed from its absolute path.
            service.playTrackNow(new UriSong(-1L, Uri.parse(files[index].getAbsolutePath())));
        }
    }
}
