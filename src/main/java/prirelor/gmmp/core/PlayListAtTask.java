/*
 * Hands the list and the start index straight to playListFrom. Unlike PlayListTask, it leaves
 * shuffle as it is.
 */
package prirelor.gmmp.core;

import java.util.ArrayList;

/**
 * Plays a list of songs in place of the queue, from index.
 */
public class PlayListAtTask implements Runnable
{
    private final MusicService service;
    private final ArrayList list;
    private final int index;

    public PlayListAtTask(MusicService service, ArrayList list, int index) {
        this.service = service;
        this.list = list;
        this.index = index;
    }

    @Override
    public void run() {
        service.playListFrom(list, index);
    }
}
