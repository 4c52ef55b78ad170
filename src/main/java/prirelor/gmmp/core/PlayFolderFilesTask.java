/*
 * Cancels shuffle, then replaces the queue with the folder's own files; the false flag skips
 * subfolders.
 */
package prirelor.gmmp.core;

import java.io.File;

/**
 * Plays a folder, without its subfolders, in place of the queue.
 */
public class PlayFolderFilesTask implements Runnable
{
    private final MusicService service;
    private final File folder;

    public PlayFolderFilesTask(MusicService service, File folder) {
        this.service = service;
        this.folder = folder;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlay();
        // Unlike PlayAlbumTask, this passes the folder on without a null check.
        service.clearAndPlayFile(folder, false);
    }
}
