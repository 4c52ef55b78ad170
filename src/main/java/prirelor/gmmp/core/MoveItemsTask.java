/*
 * The move is a remove followed by an insert, and their index bookkeeping keeps the current song
 * in place. A current song that is itself moved gets its new index set afterwards. items must hold
 * at least two entries.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.QueueChangedEvent;
import prirelor.gmmp.events.QueuePositionEvent;

/**
 * Moves a queue song: items holds its index and the index it goes to. The current song stays
 * current.
 */
public class MoveItemsTask implements Runnable
{
    private final MusicService service;
    private final int[] items;

    public MoveItemsTask(MusicService service, int[] items) {
        this.service = service;
        this.items = items;
    }

    @Override
    public void run() {
        AudioFormats queue = service.playlist;
        int from = items[0];
        int to = items[1];
        Song song = queue.get(from);

        // to is checked against the size before the removal, so the last slot is allowed. With A,
        // B, C, D and B current, moving 3 to 1 gives A, D, B, C, and the insert shifts current to
        // 2.
        if (song == null || from == to || to < 0 || to >= queue.size()) {
            return;
        }

        int current = queue.getCurrentIndex();

        queue.remove(from);
        queue.insert(song, to);

        if (current == from) {
            queue.setCurrentIndex(to);
        }

        service.resetQueuedTrack();

        QueueChangedEvent.post();
        QueuePositionEvent.post(queue.getCurrentIndex());
    }
}
