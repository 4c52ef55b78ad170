/*
 * Lists the matching audio files beside the given file and sorts them with the shared comparator.
 * Each path is wrapped as a UriSong with id -1. After cancelling shuffle, the list plays from the
 * given file's position.
 */
package prirelor.gmmp.core;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;

/**
 * Plays the folder of a file, starting at that file.
 */
public class PlayFolderFromFileTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public PlayFolderFromFileTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        // A file with no parent, or a folder that cannot be listed, yields null, and the task
        // stops.
        File[] files = file.getParentFile() != null ? file.getParentFile().listFiles(new AudioFileFilter(true, false, false)) : null;

        if (files == null) {
            return;
        }
        Arrays.sort(files, FileSorter.getComparator());
        FileSorter.release();

        ArrayList list = new ArrayList<>();
        int index = 0;

        for (File audioFile : files) {
            if (audioFile.equals(file)) {
                // index is the list position the file lands at; e.g. with a.mp3, b.mp3, c.mp3 and
                // file b.mp3, index becomes 1. If no entry equals the file, playback starts at 0.
                index = list.size();
            }
            // Id -1 keeps these songs out of PlaybackController's statistics, which count only ids
            // of 0 or more.
            list.add(new UriSong(-1L, Uri.parse(audioFile.getAbsolutePath())));
        }

        service.cancelShuffleOnPlay();
        service.playListFrom(list, index);
    }
}
