/*
 * Cancels shuffle first, then branches on the file name's extension. A name matching
 * AudioFormats.SUPPORTED_EXTENSIONS is parsed by the service into a list that replaces the queue.
 * Any other file goes to clearAndPlayFile without subfolders.
 */
package prirelor.gmmp.core;

import java.io.File;
import java.util.ArrayList;

import prirelor.gmmp.util.FileTypeChecker;

/**
 * Plays a file in place of the queue: a playlist file's songs, a cue sheet's tracks, or the file
 * itself.
 */
public class PlayFileTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public PlayFileTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlay();

        if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS)) {
            ArrayList list = service.parsePlaylist(file);

            // A null parse result leaves the queue as it was. onTrackChanged only follows a
            // successful playTrackList, and either way the method returns here.
            if (list != null) {
                service.playTrackList(list);
                service.onTrackChanged();
            }
            return;
        }

        service.clearAndPlayFile(file, false);
    }
}
