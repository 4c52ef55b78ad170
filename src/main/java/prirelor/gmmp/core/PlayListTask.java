/*
 * Cancels shuffle, then gives the list to playTrackList, which replaces the queue; the start
 * position is left to the service.
 */
package prirelor.gmmp.core;

import java.util.ArrayList;

/**
 * Plays a list of songs in place of the queue.
 */
public class PlayListTask implements Runnable
{
    private final MusicService service;
    private final ArrayList list;

    public PlayListTask(MusicService service, ArrayList list) {
        this.service = service;
        this.list = list;
    }

    @Override
    public void run() {
        service.cancelShuffleOnPlay();
        service.playTrackList(list);
    }
}
