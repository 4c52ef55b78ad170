/*
 * Scans the queue from the front and removes the first entry that is the same object or matches by
 * isSameAs; later duplicates stay.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Removes a song from the queue.
 */
public class RemoveTrackTask implements Runnable
{
    private final MusicService service;
    private final Song song;

    public RemoveTrackTask(MusicService service, Song song) {
        this.service = service;
        this.song = song;
    }

    @Override
    public void run() {
        for (int i = 0; i < service.playlist.size(); i++) {
            Song queued = service.playlist.get(i);

            if (queued == song || queued.isSameAs(song)) {
                new RemoveAtTask(service, i).run();
                // Returns at once, so the loop never runs over indices shifted by the removal.
                return;
            }
        }
    }
}
