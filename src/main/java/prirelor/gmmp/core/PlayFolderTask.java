/*
 * Cancels shuffle, then treats a regular file whose name has a supported extension as a playlist:
 * the service parses it and the resulting list replaces the queue. Anything else goes to
 * clearAndPlayFile with subfolders included.
 */
package prirelor.gmmp.core;

import java.io.File;
import java.util.ArrayList;

import prirelor.gmmp.util.FileTypeChecker;

/**
 * Plays a folder and its subfolders, or a playlist file, in place of the queue.
 */
public class PlayFolderTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public PlayFolderTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlay();

        // isFile() keeps a directory whose name has such an extension out of the parse branch.
        if (file.isFile() && FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS)) {
            ArrayList list = service.parsePlaylist(file);

            if (list != null) {
                service.playTrackList(list);
                service.onTrackChanged();
            }
            return;
        }

        service.clearAndPlayFile(file, true);
    }
}
