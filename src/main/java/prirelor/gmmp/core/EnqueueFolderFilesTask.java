/*
 * Lists the folder's files through AudioFileFilter, sorts them with FileSorter's comparator and
 * wraps each one as a song with id -1, then cancels shuffle and appends them all in one call.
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
 * Appends a folder's audio files, without its subfolders, to the queue.
 */
public class EnqueueFolderFilesTask implements Runnable
{
    private final MusicService service;
    private final File folder;

    public EnqueueFolderFilesTask(MusicService service, File folder) {
        this.service = service;
        this.folder = folder;
    }

    @Override
    public void run() {
        File[] files = folder.listFiles(new AudioFileFilter(true, false, false));

        // listFiles returns null when the folder is not a directory or cannot be read; then
        // nothing changes, shuffle included.
        if (files == null) {
            return;
        }
        Arrays.sort(files, FileSorter.getComparator());
        FileSorter.release();

        ArrayList list = new ArrayList<>();

        for (File audioFile : files) {
            list.add(new UriSong(-1L, Uri.parse(audioFile.getAbsolutePath())));
        }

        service.cancelShuffleOnEnqueue();
        service.enqueueList(list);
    }
}
