/*
 * Unlike the append tasks, it cancels shuffle under the play-next rule, then hands the song and
 * index to enqueueTrackAt unchanged, so any check on the index is left to the service.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Inserts a song into the queue at index.
 */
public class EnqueueTrackTask implements Runnable
{
    private final MusicService service;
    private final Song song;
    private final int index;

    public EnqueueTrackTask(MusicService service, Song song, int index) {
        this.service = service;
        this.song = song;
        this.index = index;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlayNext();
        service.enqueueTrackAt(song, index);
    }
}
