/*
 * Finds the current song's position in the new list, swaps the queue contents and restores that
 * position. It then resets the queued follow-up and posts a queue change, without restarting the
 * player.
 */
package prirelor.gmmp.core;

import java.util.ArrayList;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.QueueChangedEvent;

/**
 * Puts a list in place of the queue's songs without interrupting the song playing, which stays
 * current when the list holds it.
 */
public class ReplaceListTask implements Runnable
{
    private final MusicService service;
    private final ArrayList list;

    public ReplaceListTask(MusicService service, ArrayList list) {
        this.service = service;
        this.list = list;
    }

    @Override
    public void run() {
        Song current = service.playlist.getCurrent();
        int index = 0;

        for (int i = 0; i < list.size(); i++) {
            // The first match wins; e.g. the current song at position 3 in the list keeps index 3.
            // If the current song is absent or null, the index stays 0.
            if (current != null && current.isSameAs((Song) list.get(i))) {
                index = i;
                break;
            }
        }

        service.playlist.clear();
        service.playlist.addAll(list);
        service.playlist.setCurrentIndex(index);
        // The old follow-up was chosen from the previous queue, so it is reset.
        service.resetQueuedTrack();

        QueueChangedEvent.post();
    }
}
