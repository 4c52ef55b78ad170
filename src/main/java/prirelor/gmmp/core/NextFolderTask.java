package prirelor.gmmp.core;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;

/**
 * Plays the first folder after folder, among its siblings, that holds audio files.
 */
public class NextFolderTask implements Runnable
{
    private final MusicService service;
    private final File folder;

    public NextFolderTask(MusicService service, File folder) {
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

        boolean after = false;

        for (File candidate : folders) {
            if (after) {
                File[] files = candidate.listFiles(new AudioFileFilter(true, false, false));

                if (files != null && files.length > 0) {
                    service.clearAndPlayFile(candidate, false);
                    return;
                }
            } else if (candidate.equals(folder)) {
                after = true;
            }
        }
    }
}
