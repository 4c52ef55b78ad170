package prirelor.gmmp.core;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;

/**
 * Plays the last folder before folder, among its siblings, that holds audio files.
 */
public class PreviousFolderTask implements Runnable
{
    private final MusicService service;
    private final File folder;

    public PreviousFolderTask(MusicService service, File folder) {
        this.service = service;
        this.folder = folder;
    }

    @Override
    public void run() {
        if (folder == null || folder.getParentFile() == null) {
            return;
        }

        File[] folders = folder.getParentFile().listFiles((FileFilter) File::isDirectory);

        if (folders == null) {
            return;
        }
        Arrays.sort(folders, FileSorter.getComparator());
        FileSorter.release();

        File previous = null;

        for (File candidate : folders) {
            if (candidate.equals(folder)) {
                if (previous != null) {
                    service.clearAndPlayFile(previous, false);
                }
                return;
            }

            File[] files = candidate.listFiles(new AudioFileFilter(true, false, false));

            if (files != null && files.length > 0) {
                previous = candidate;
            }
        }
    }
}
