/*
 * Runs a RemoveTrackTask in place, on the same thread, for the given song.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Removes a song from the queue.
 */
public class RemoveFromQueueTask implements Runnable
{
    private final MusicService service;
    private final Song song;

    public RemoveFromQueueTask(MusicService service, Song song) {
        this.service = service;
        this.song = song;
    }

    @Override
    public void run() {
        new RemoveTrackTask(service, song).run();
    }
}
