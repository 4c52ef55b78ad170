/*
 * Rewrites queue entries whose files have moved, swapping each match in place for a new UriSong
 * with the same id. Only when at least one entry was replaced does it re-queue the next track and
 * post a queue-change event.
 */
package prirelor.gmmp.core;

import android.net.Uri;

import java.util.Hashtable;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.events.QueueChangedEvent;

/**
 * Points the queue's songs at their files' new paths: changes maps an old path to a new one.
 */
public class TrackUpdateTask implements Runnable
{
    private final MusicService service;
    private final Hashtable changes;

    public TrackUpdateTask(MusicService service, Hashtable changes) {
        this.service = service;
        this.changes = changes;
    }

    @Override
    public void run() {
        AudioFormats queue = service.playlist;
        boolean changed = false;

        for (int i = 0; i < queue.size(); i++) {
            Song song = queue.get(i);
            // The lookup key is the song's string form, so the map's keys must use that same form;
            // songs with no entry are left as they are.
            Object newPath = changes.get(song.toString());

            if (newPath != null) {
                // Whether this slot is current is read before the swap, and the index is set again
                // afterwards, so the current song stays the replaced one.
                boolean current = i == queue.getCurrentIndex();

                queue.remove(i);
                queue.insert(new UriSong(song.getId(), Uri.parse(newPath.toString())), i);

                if (current) {
                    queue.setCurrentIndex(i);
                }
                changed = true;
            }
        }

        if (changed) {
            // Re-queues the following track so it is prepared from the new path rather than the
            // old one.
            service.resetQueuedTrack();
            QueueChangedEvent.post();
        }
    }
}
