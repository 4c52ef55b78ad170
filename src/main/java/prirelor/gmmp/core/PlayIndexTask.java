/*
 * Passes the index unchecked to skipToTrackIndex, with its second flag set true.
 */
package prirelor.gmmp.core;

/**
 * Jumps to a queue index as the user asked and plays it; the song left keeps its bookmark.
 */
public class PlayIndexTask implements Runnable
{
    private final MusicService service;
    private final int index;

    public PlayIndexTask(MusicService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        service.skipToTrackIndex(index, true);
    }
}
