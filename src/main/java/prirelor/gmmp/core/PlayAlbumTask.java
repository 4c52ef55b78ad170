/*
 * Replaces the queue with the given folder's files; the false flag leaves subfolders out.
 */
package prirelor.gmmp.core;

import java.io.File;

/**
 * Plays the current song's folder, without subfolders, in place of the queue.
 */
public class PlayAlbumTask implements Runnable
{
    private final MusicService service;
    private final File folder;

    public PlayAlbumTask(MusicService service, File folder) {
        this.service = service;
        this.folder = folder;
    }

    @Override
    public void run() {
        // A null folder does nothing, so callers may pass a missing folder unchecked.
        if (folder != null) {
            service.clearAndPlayFile(folder, false);
        }
    }
}
