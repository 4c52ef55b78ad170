/*
 * Shuffle is cancelled and the file goes in right after the current song, or at 0 in an empty
 * queue. The player state is read before inserting, because enqueueFileAt can change it.
 */
package prirelor.gmmp.core;

import java.io.File;

/**
 * Puts a file after the current song and plays it now.
 */
public class EnqueueFileNowTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public EnqueueFileNowTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlay();

        // With current 4 the file lands at index 5.
        int index = service.playlist.size() > 0 ? service.playlist.getCurrentIndex() + 1 : 0;
        boolean stopped = service.playState.getState() == 0;

        service.enqueueFileAt(file, index);

        // enqueueFileAt already jumps to the file when stopped
        if (!stopped) {
            service.skipToTrackIndex(index, true);
        }
    }
}
