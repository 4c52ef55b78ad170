/*
 * Inserts the file right after the current index, or at 0 in an empty queue; e.g. current index 2
 * inserts at 3. Shuffle is cancelled first through the play-next variant.
 */
package prirelor.gmmp.core;

import java.io.File;

/**
 * Puts a file after the current song, to play next.
 */
public class QueueFileTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public QueueFileTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlayNext();
        service.enqueueFileAt(file, service.playlist.size() > 0 ? service.playlist.getCurrentIndex() + 1 : 0);
    }
}
