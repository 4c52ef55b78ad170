/*
 * Lists the directories beside the given folder, sorts them with the shared file comparator, finds
 * the folder's place among them and walks outward one step at a time in the chosen direction. The
 * first sibling holding at least one matching audio file replaces the queue through
 * clearAndPlayFile, subfolders left out. If no sibling qualifies, the queue is left as it was.
 */
package prirelor.gmmp.core;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;

/**
 * Plays the nearest folder after folder (or, going back, before it), among its siblings, that
 * holds audio files.
 */
public class NextFolderTask implements Runnable
{
    private final MusicService service;
    private final File folder;
    private final boolean back;

    public NextFolderTask(MusicService service, File folder) {
        this(service, folder, false);
    }

    public NextFolderTask(MusicService service, File folder, boolean back) {
        this.service = service;
        this.folder = folder;
        this.back = back;
    }

    @Override
    public void run() {
        // A null folder or a filesystem root has no siblings to search, so the task ends without
        // touching the queue.
        if (folder == null || folder.getParentFile() == null) {
            return;
        }

        File[] folders = folder.getParentFile().listFiles((FileFilter) File::isDirectory);

        if (folders == null) {
            return;
        }
        // release() comes right after the sort, pairing with getComparator.
        Arrays.sort(folders, FileSorter.getComparator());
        FileSorter.release();

        // indexOf relies on File.equals, which compares paths. A folder given in a path form that
        // differs from what listFiles returns gives -1, and the task stops.
        int index = Arrays.asList(folders).indexOf(folder);

        if (index < 0) {
            return;
        }
        int step = back ? -1 : 1;

        // Example: five folders with the current one at index 2; back=false checks 3 then 4,
        // back=true checks 1 then 0. The bounds end the walk at either end, with no wrap.
        for (int i = index + step; i >= 0 && i < folders.length; i += step) {
            File[] files = folders[i].listFiles(new AudioFileFilter(true, false, false));

            if (files != null && files.length > 0) {
                service.clearAndPlayFile(folders[i], false);
                return;
            }
        }
    }
}
