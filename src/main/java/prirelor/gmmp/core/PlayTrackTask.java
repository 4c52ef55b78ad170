/*
 * Cancels shuffle, then hands the single song to playTrackNow, which puts it in place of the
 * queue.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Plays one song in place of the queue.
 */
public class PlayTrackTask implements Runnable
{
    private final MusicService service;
    private final Song song;

    public PlayTrackTask(MusicService service, Song song) {
        this.service = service;
        this.song = song;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlay();
        service.playTrackNow(song);
    }
}
