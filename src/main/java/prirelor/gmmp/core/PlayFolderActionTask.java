/*
 * Asks the service for the current track's folder and replaces the queue with it, going into
 * subfolders.
 */
package prirelor.gmmp.core;

import java.io.File;

/**
 * Plays the current song's folder and its subfolders in place of the queue.
 */
public class PlayFolderActionTask implements Runnable
{
    private final MusicService service;

    public PlayFolderActionTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        File folder = service.currentTrackFolder();

        // When there is no current folder, nothing changes.
        if (folder != null) {
            service.clearAndPlayFile(folder, true);
        }
    }
}
